/*
 * Holds two shared composable lambdas for the processing view: a success badge shown inside an
 * animated visibility block, and a renderer that draws a ready page's bitmap. Neither captures
 * outside state, so one instance serves every call.
 */
package com.velnerio.core.scan

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import com.velnerio.core.ui.components.SuccessCheck
import com.velnerio.core.ui.theme.FlexColors

internal object ComposableSingletons_ScanProcessingViewKt {
    /**
     * The 56dp white circle with 4dp padding leaves 48dp inside, which matches the SuccessCheck
     * size, so the check fills the circle.
     */
    internal val successBadge: @Composable AnimatedVisibilityScope.() -> Unit =
        {
            Box(
                modifier         = Modifier
                    .size(56.dp)
                    .background(FlexColors.white, CircleShape)
                    .padding(4.dp),
                contentAlignment   = Alignment.Center,
                content  = {
                    SuccessCheck(
                        size     = 48.dp,
                        contentDescription = "보정 완료",)},)}
    /**
     * Fit scaling keeps the whole page image visible at its aspect ratio inside the full-size
     * area, and no content description is given.
     */
    internal val readyPageImage: @Composable (ScanBitmapState.Ready) -> Unit =
        {
            page: ScanBitmapState.Ready ->
            Image(
                contentScale  = ContentScale.Fit,
                contentDescription = null,
                bitmap      = page.image,
                modifier         = Modifier.fillMaxSize(),)}
}
