/*
 * Effect cleanup that calls whichever dirty-change callback is current at disposal, passing false.
 */
package com.velnerio.feature.inventory.ui.detail

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State

internal class DirtyChangeDisposable(private val latestOnDirtyChange: State<(Boolean) -> Unit>) :
    DisposableEffectResult {
    override fun dispose() = latestOnDirtyChange.value(false)
}
