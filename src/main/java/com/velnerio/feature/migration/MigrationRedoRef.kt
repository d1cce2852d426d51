/*
 * Holds a MigrationViewModel and calls its redo when invoked as a function.
 */
package com.velnerio.feature.migration

private class MigrationRedoRef(
    private val receiver: MigrationViewModel,
) : () -> Unit {
    override fun invoke() = receiver.redo()
}
