/*
 * Defines two ColumnScope content lambdas that draw SkeletonBlock shapes at fixed dp sizes, so
 * callers can pass them wherever column content is expected, such as a card body.
 */
package com.velnerio.feature.inventory.ui.detail

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.velnerio.core.ui.components.SkeletonBlock

// Placeholder blocks shown inside a FlexCard while the record is loading.
internal val textSkeleton: @Composable ColumnScope.() -> Unit = {
    SkeletonBlock(
        width = 140.dp,
        height = 16.dp,
    )
    Spacer(modifier = Modifier.height(12.dp))
    SkeletonBlock(
        width = 220.dp,
        height = 34.dp,
        radius = 10.dp,
    )
    Spacer(modifier = Modifier.height(10.dp))
    SkeletonBlock(
        height = 18.dp,
    )
}

/**
 * Draws one 240dp-tall block with 16dp rounded corners; no width is passed, so its width is
 * whatever SkeletonBlock uses by default.
 */
internal val imageSkeleton: @Composable ColumnScope.() -> Unit = {
    SkeletonBlock(
        height = 240.dp,
        radius = 16.dp,
    )
}
