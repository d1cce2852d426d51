/*
 * Keeps shared composable lambdas: a centered caption in 60%-opacity white for an animated content
 * swap, and a GesturePill shown inside an animated visibility block.
 */
package com.velnerio.core.scan

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign

internal object ComposableSingletons_ScanImageViewerKt {
    internal val versionCaption: @Composable AnimatedContentScope.(Int) -> Unit =
        { targetState ->
            Text(
                color   = Color.White.copy(alpha = 0.6f),
                style   = MaterialTheme.typography.bodySmall,
                textAlign = TextAlign.Center,
                text  = when (targetState) {
                    // Only state 1 shows the original-scan caption; every other value, such as 0
                    // or 2, shows the enhanced one.
                    1    -> "스캔한 그대로의 원본이에요"                  // Original
                    else -> "그림자와 배경을 정리해 깔끔하게 다듬었어요"  // Enhanced
                },)}
    internal val gesturePill: @Composable AnimatedVisibilityScope.() -> Unit =
        {
            GesturePill()}
}
