/*
 * Effect cleanup that reports the pane as no longer dirty when it is disposed.
 */
package com.velnerio.feature.contract.ui.detail

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State

internal class ContractDetailDisposable(
    private val currentOnDirtyChange: State<(Boolean) -> Unit>,
) : DisposableEffectResult {
    override fun dispose() {
        // Reads the State at dispose time, so the newest callback receives false.
        currentOnDirtyChange.value(false)
    }
}
