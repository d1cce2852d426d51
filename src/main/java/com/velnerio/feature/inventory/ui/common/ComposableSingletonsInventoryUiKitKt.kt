package com.velnerio.feature.inventory.ui.common

import androidx.compose.runtime.Composable

import com.velnerio.core.scan.AnalysisResultSkeleton

/** Lambda singletons for the inventory UI kit. */
object InventoryUiKitSingletons {
    /** Skeleton placeholder for the analysis result with date, amount, item and memo labels. */
    internal val analysisResultSkeleton: @Composable () -> Unit = {
        AnalysisResultSkeleton(labels = listOf("날짜","금액","품목","메모"))
    }
}
