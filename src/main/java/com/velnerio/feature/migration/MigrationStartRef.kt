/*
 * Callback bound to one MigrationViewModel; invoking it calls start with no arguments.
 */
package com.velnerio.feature.migration

private class MigrationStartRef(
    private val receiver: MigrationViewModel,
) : () -> Unit {
    override fun invoke() = receiver.start()
}
