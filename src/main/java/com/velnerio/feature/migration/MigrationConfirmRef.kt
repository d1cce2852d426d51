/*
 * Wraps a MigrationViewModel as a no-argument callback whose invocation calls confirm.
 */
package com.velnerio.feature.migration

private class MigrationConfirmRef(
    private val receiver: MigrationViewModel,
) : () -> Unit {
    override fun invoke() = receiver.confirm()
}
