/*
 * A no-argument callback that forwards every invocation to the held view model's start.
 */
package com.velnerio.feature.migration

private class MigrationInitialStartRef(
    private val receiver: MigrationViewModel,
) : () -> Unit {
    override fun invoke() = receiver.start()
}
