/*
 * Shows the part of a scanned image marked by a normalized rectangle, sized to the crop's aspect
 * ratio and kept between a minimum and a maximum height. It picks a source path, optionally a
 * cleaned display version from rememberScanDisplayPath, and decodes the region at a quality based
 * on the available width. The decode reports a ScanBitmapState of Ready, Loading or Failed. That
 * state sets an animated container height and drives a crossfade between the image, a shimmer
 * placeholder and a failure view. When reduced motion is on, both animations snap.
 */
package com.velnerio.core.scan

import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.HideImage
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.velnerio.core.common.NormRect
import com.velnerio.core.ui.components.shimmer
import com.velnerio.core.ui.theme.FlexColors
import com.velnerio.core.ui.theme.FlexMotion
import com.velnerio.core.ui.theme.FlexShapeTokens
import com.velnerio.core.ui.theme.rememberReducedMotion
import kotlin.math.roundToInt

@Composable
fun CroppedRegionImage(
    imagePath: String,
    region: NormRect,
    modifier: Modifier = Modifier,
    contentDescription: String? = null,
    minHeight: Dp = 72.dp,
    maxHeight: Dp = 260.dp,
    preferClean: Boolean = true,
    shape: Shape = FlexShapeTokens.innerTile,
    containerColor: Color = FlexColors.grey50,
    createClean: Boolean = true
) {
    val density = LocalDensity.current
    val reducedMotion = rememberReducedMotion()
    BoxWithConstraints(
        modifier = modifier
            .fillMaxWidth()
            .clip(shape)
            .background(containerColor)
    ) {
        // A width that is unbounded or zero counts as unknown, and a 360dp fallback in pixels
        // takes its place so the decode size and height math still get a number.
        val boundedWidth = constraints.hasBoundedWidth && constraints.maxWidth > 0
        val targetWidth = if (boundedWidth) constraints.maxWidth else with(density) { 360.dp.roundToPx() }
        // The decode size is the larger of the target width and maxHeight in pixels, times 1.25,
        // clamped to 480..1600. For example, a width of 1080px and 260dp at density 3 (780px) give
        // 1080 × 1.25 = 1350.
        val quality = (maxOf(targetWidth, with(density) { maxHeight.roundToPx() }) * 1.25f).roundToInt().coerceIn(480, 1_600)
        // Uses the layout's available height, not the maxHeight parameter.
        val compact = maxWidth < 160.dp || this.maxHeight < 88.dp
        val displayPath = if (preferClean) {
            // In compact layouts createIfMissing is false, so a clean version is used only if one
            // is already available.
            rememberScanDisplayPath(imagePath, createIfMissing = createClean && !compact)
        } else {
            imagePath
        }
        val bitmapState by rememberRegionBitmap(displayPath, region, quality)
        // When Ready, the height is the target width divided by the aspect ratio, converted to dp.
        // For example, 1000px at an aspect ratio of 2.0 gives 500px. Loading and Failed use fixed
        // placeholder heights.
        val naturalHeight = when (val state = bitmapState) {
            is ScanBitmapState.Ready -> with(density) { (targetWidth / state.aspectRatio).toDp() }
            ScanBitmapState.Loading -> 112.dp
            ScanBitmapState.Failed -> 96.dp
        }.coerceIn(minHeight, maxHeight.takeIf { it > minHeight } ?: minHeight)
        val animatedHeight by animateDpAsState(
            targetValue = naturalHeight,
            animationSpec = if (reducedMotion) {
                snap()
            } else {
                tween(300, easing = FlexMotion.standard)
            },
            label = "crop-height"
        )
        // The crossfade sits inside the animated height, so the content fades while the box
        // resizes from the placeholder height to the final height.
        Crossfade(
            targetState = bitmapState,
            modifier = Modifier
                .fillMaxWidth()
                .height(animatedHeight),
            animationSpec = if (reducedMotion) snap() else tween(220),
            label = "crop-image"
        ) { state ->
            when (state) {
                is ScanBitmapState.Ready -> {
                    // ContentScale.Fit keeps the whole crop visible when the clamped or animating
                    // height differs from the crop's own proportions. Compact layouts use less
                    // padding.
                    Image(
                        bitmap = state.image,
                        contentDescription = contentDescription,
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(if (compact) 2.dp else 6.dp),
                        contentScale = ContentScale.Fit
                    )
                }
                ScanBitmapState.Loading -> {
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .shimmer()
                            .semantics { this.contentDescription = "이미지를 불러오는 중" }
                    )
                }
                ScanBitmapState.Failed -> {
                    Box(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.Center
                    ) {
                        // Compact areas get a small icon with its own description instead of
                        // ImageUnavailable.
                        if (compact) {
                            Icon(
                                imageVector = Icons.Rounded.HideImage,
                                contentDescription = "이미지를 불러올 수 없어요",
                                modifier = Modifier.size(20.dp),
                                tint = FlexColors.grey400
                            )
                        } else {
                            ImageUnavailable()
                        }
                    }
                }
            }
        }
    }
}
