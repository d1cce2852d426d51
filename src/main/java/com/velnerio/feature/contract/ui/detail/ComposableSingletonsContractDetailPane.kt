package com.velnerio.feature.contract.ui.detail

import androidx.compose.runtime.Composable

import com.velnerio.core.ui.components.BannerTone
import com.velnerio.core.ui.components.FlexBadge

/**
 * Shared composable lambda for the "modified" badge shown on the contract detail pane.
 */
object ComposableSingletonsContractDetailPane {
    /**
     * Kept as one shared lambda, so every caller reuses the same instance for the success-toned
     * badge.
     */
    val editedBadge: @Composable () -> Unit = {
        FlexBadge(text = "수정됨", tone = BannerTone.Success)
    }
}
