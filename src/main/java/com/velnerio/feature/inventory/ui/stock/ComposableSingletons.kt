package com.velnerio.feature.inventory.ui.stock

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.velnerio.core.ui.components.FlexSkeletonCard

// Skeleton card drawn as a lazy list item
internal object StockScreenSingletons {
    /**
     * Held once in an object so every skeleton list item reuses this one lambda instance.
     */
    internal val skeletonItem: @Composable LazyItemScope.() -> Unit = { FlexSkeletonCard(rows = 4) }
}
