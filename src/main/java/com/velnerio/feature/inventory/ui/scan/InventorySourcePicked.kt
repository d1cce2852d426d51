/*
 * Hands each picked ScanSource unchanged to viewModel.onSourcePicked, one call per invocation.
 */
package com.velnerio.feature.inventory.ui.scan

import com.velnerio.core.scan.ScanSource

internal class InventorySourcePicked(private val viewModel: InventoryScanViewModel) : (ScanSource) -> Unit {
    override fun invoke(source: ScanSource) {
        viewModel.onSourcePicked(source)
    }
}
