/*
 * Adapts a MigrationViewModel to a () -> Unit callback; invoking it calls open.
 */
package com.velnerio.feature.migration

private class MigrationOpenRef(
    private val receiver: MigrationViewModel,
) : () -> Unit {
    override fun invoke() = receiver.open()
}
