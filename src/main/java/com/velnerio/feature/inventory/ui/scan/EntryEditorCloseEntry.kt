/*
 * Parameterless callback that calls viewModel.closeEntry once per invocation.
 */
package com.velnerio.feature.inventory.ui.scan

internal class EntryEditorCloseEntry(private val viewModel: InventoryScanViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.closeEntry()
    }
}
