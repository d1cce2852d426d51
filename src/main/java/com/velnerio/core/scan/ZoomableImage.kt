/*
 * Shows a scanned page that can be pinch-zoomed, panned and double-tap-zoomed, with an optional
 * highlighted rectangle drawn over it. ZoomableImage picks a path and loads a bitmap sized from
 * the window. It then shows the image, a delayed loading spinner or a failure message.
 * ZoomableBitmap holds the zoom scale and pan offset as Compose state. The pinch handler and the
 * animated zoomTo both write that state, and each one cancels a running zoom animation before it
 * writes. The fitted box is scaled and moved as one layer, so the highlight drawn inside it
 * follows the image.
 */
package com.velnerio.core.scan

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.animate
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateCentroid
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChanged
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.unit.dp
import com.velnerio.core.common.NormRect
import com.velnerio.core.ui.theme.FlexColors
import com.velnerio.core.ui.theme.FlexMotion
import com.velnerio.core.ui.theme.rememberReducedMotion
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Lower bound for every scale the zoom code sets; at 1 the fitted box is drawn unscaled.
 */
private const val MIN_SCALE = 1f
/**
 * Zoom level a double tap goes to from the unzoomed state, capped by maxScale where it is used, so
 * with maxScale 2 a double tap lands on 2.
 */
private const val DOUBLE_TAP_SCALE = 2.5f

/**
 * Single taps go to onTap, while double taps are kept for zooming. A maxScale below 1 is raised to
 * 1 before it reaches the zoom code, which then holds every zoom at 1.
 */
@Composable
fun ZoomableImage(
    imagePath: String,
    modifier: Modifier = Modifier,
    highlight: NormRect? = null,
    maxScale: Float = 6f,
    contentDescription: String? = null,
    onTap: (() -> Unit)? = null,
    preferClean: Boolean = true,
) {
    val viewport = LocalWindowInfo.current.containerSize
    // The decode target is twice the larger window side, held between 1600 and 4096 pixels. For
    // example, a 1080x2400 window gives 4800, clamped to 4096, and a 600x700 window gives 1400,
    // raised to 1600.
    val targetPx = (max(viewport.width, viewport.height) * 2).coerceIn(1600, 4096)
    // With preferClean the path is replaced by whatever rememberScanDisplayPath returns; otherwise
    // imagePath is loaded as is.
    val displayPath = if (preferClean) rememberScanDisplayPath(imagePath) else imagePath
    val imageState by rememberFullPageBitmap(displayPath, targetPx)
    val fallbackContentColor = LocalContentColor.current
    // Keep showing the previous bitmap while a new version loads.
    val lastShownBitmap = remember { arrayOfNulls<ImageBitmap>(1) }
    (imageState as? ScanBitmapState.Ready)?.let { lastShownBitmap[0] = it.image }
    // A Failed state hides even a bitmap that was shown before. Any other state that is not Ready
    // keeps the last Ready image on screen, and that slot stays null until the first load
    // succeeds.
    val shownBitmap = if (imageState is ScanBitmapState.Failed) null else lastShownBitmap[0]
    Box(modifier.clipToBounds(), contentAlignment = Alignment.Center) {
        if (shownBitmap != null) {
            // scanKey is derived from imagePath rather than displayPath and keys the zoom state,
            // so a new bitmap under the same key keeps the current zoom.
            ZoomableBitmap(
                bitmap = shownBitmap,
                scanKey = ScanVersions.cleanPathFor(imagePath),
                highlight = highlight,
                maxScale = maxScale.coerceAtLeast(1f),
                contentDescription = contentDescription,
                onTap = onTap,
            )
        }

        // The spinner only appears while nothing is on screen yet, and its 150 ms fade-in delay
        // keeps it from flashing on loads that finish sooner.
        val showLoading = shownBitmap == null && imageState is ScanBitmapState.Loading
        AnimatedVisibility(
            visible = showLoading,
            enter = fadeIn(tween(220, delayMillis = 150), initialAlpha = 0f),
            exit = fadeOut(tween(150), targetAlpha = 0f),
        ) {
            CircularProgressIndicator(
                modifier = Modifier.size(32.dp),
                color = fallbackContentColor.copy(alpha = 0.8f),
                strokeWidth = 2.5.dp,
            )
        }

        // On Failed, shownBitmap is null, so this message takes the image's place rather than
        // overlaying it.
        AnimatedVisibility(
            visible = imageState is ScanBitmapState.Failed,
            enter = fadeIn(tween(220), initialAlpha = 0f),
            exit = fadeOut(tween(150), targetAlpha = 0f),
        ) {
            ImageUnavailable(
                tint = fallbackContentColor.copy(alpha = 0.72f),
                message = "\uC2A4\uCE94 \uC774\uBBF8\uC9C0\uB97C \uCC3E\uC744 \uC218 \uC5C6\uC5B4\uC694",
                iconSize = 36.dp,
            )
        }
    }
}

/**
 * Holds the zoom state for one bitmap and maps gestures into it. scale multiplies the fitted box
 * about its centre, and offset is a translation in pixels from that centre; graphicsLayer applies
 * both.
 */
@Composable
private fun ZoomableBitmap(
    bitmap: ImageBitmap,
    scanKey: String,
    highlight: NormRect?,
    maxScale: Float,
    contentDescription: String?,
    onTap: (() -> Unit)?,
) {
    val density = LocalDensity.current
    val scope = rememberCoroutineScope()
    val reduced = rememberReducedMotion()
    val highlightColor = FlexColors.blue500
    val currentOnTap by rememberUpdatedState(onTap)

    // The aspect ratio is multiplied by 1000 before rounding, so the key tracks shape changes. For
    // example, 3000x4000 gives 750 and the rotated 4000x3000 gives 1333. A new key resets scale
    // and offset, while a bitmap of the same shape keeps the zoom. max(1, height) avoids dividing
    // by zero.
    val imageAspectRatio = bitmap.width * 1000f / max(1, bitmap.height)
    val rotationTransitionKey = imageAspectRatio.roundToInt()
    var scale by remember(scanKey, rotationTransitionKey) { mutableFloatStateOf(1f) }
    var offset by remember(scanKey, rotationTransitionKey) { mutableStateOf(Offset.Zero) }
    // Handle to the running zoomTo animation. Each new zoom or pinch cancels it first, so two
    // writers never move scale and offset at once.
    val animationJob = remember { mutableStateOf<Job?>(null) }
    // reduced is read only when this is first remembered. With reduced motion the image starts
    // fully opaque and the fade is skipped. The Unit key means a later bitmap or key change does
    // not replay the fade.
    val entrance = remember { Animatable(if (reduced) 1f else 0f) }
    LaunchedEffect(Unit) {
        if (!reduced) entrance.animateTo(1f, tween(300, easing = FlexMotion.emphasizedDecelerate))
    }

    // Limits the pan to plus or minus FitMath.maxPan on each axis for the given scale, so the
    // allowed offsets are symmetric about the centre.
    fun clamp(viewportW: Float, viewportH: Float, box: FitBox, value: Offset, nextScale: Float): Offset {
        val maxX = FitMath.maxPan(box.width, nextScale, viewportW)
        val maxY = FitMath.maxPan(box.height, nextScale, viewportH)
        return Offset(value.x.coerceIn(-maxX, maxX), value.y.coerceIn(-maxY, maxY))
    }

    // Animated zoom used by double tap. It clamps the target into the range MIN_SCALE to maxScale
    // and moves the offset with FitMath.zoomedTranslation around anchorFromCenter, a point
    // measured from the viewport centre. It clamps that offset, then either jumps there under
    // reduced motion or interpolates to it over 280 ms.
    fun zoomTo(target: Float, anchorFromCenter: Offset, viewportW: Float, viewportH: Float, box: FitBox) {
        val nextScale = target.coerceIn(MIN_SCALE, maxScale)
        val nextOffset = clamp(
            viewportW = viewportW,
            viewportH = viewportH,
            box = box,
            value = Offset(
                x = FitMath.zoomedTranslation(offset.x, scale, nextScale, anchorFromCenter.x),
                y = FitMath.zoomedTranslation(offset.y, scale, nextScale, anchorFromCenter.y),
            ),
            nextScale = nextScale,
        )
        // The start values are captured before launching because the animation writes scale and
        // offset on every frame and would otherwise read back its own output.
        val fromScale = scale
        val fromOffset = offset
        animationJob.value?.cancel()
        if (reduced) {
            scale = nextScale
            offset = nextOffset
        } else {
            animationJob.value = scope.launch {
                // scale and offset are interpolated linearly with progress, and the easing shapes
                // progress itself. For example, zooming from 1 to 2.5 gives 1.6 at progress 0.4.
                animate(
                    initialValue = 0f,
                    targetValue = 1f,
                    animationSpec = tween(280, easing = FlexMotion.standard),
                ) { progress, _ ->
                    scale = fromScale + (nextScale - fromScale) * progress
                    offset = Offset(
                        fromOffset.x + (nextOffset.x - fromOffset.x) * progress,
                        fromOffset.y + (nextOffset.y - fromOffset.y) * progress,
                    )
                }
            }
        }
    }

    BoxWithConstraints(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        val viewportW = constraints.maxWidth.toFloat()
        val viewportH = constraints.maxHeight.toFloat()
        // The viewport size comes from the max constraints in pixels. The box from FitMath.contain
        // is a key of both pointerInput blocks, so the gesture handlers restart with the new sizes
        // when it changes.
        val box = FitMath.contain(bitmap.width.toFloat(), bitmap.height.toFloat(), viewportW, viewportH)

        Box(
            Modifier
                .fillMaxSize()
                .pointerInput(box, maxScale, scanKey, rotationTransitionKey) {
                    // Double tap toggles the zoom. Above 1.05 it returns to scale 1 at the centre;
                    // otherwise it zooms to min(2.5, maxScale) around the touch point. The margin
                    // treats a scale just above 1 as unzoomed.
                    detectTapGestures(
                        onDoubleTap = { touch ->
                            val anchor = touch - Offset(viewportW / 2f, viewportH / 2f)
                            if (scale > 1.05f) {
                                zoomTo(MIN_SCALE, Offset.Zero, viewportW, viewportH, box)
                            } else {
                                zoomTo(
                                    target = min(DOUBLE_TAP_SCALE, maxScale),
                                    anchorFromCenter = anchor,
                                    viewportW = viewportW,
                                    viewportH = viewportH,
                                    box = box,
                                )
                            }
                        },
                        onTap = { currentOnTap?.invoke() },
                    )
                }
                .pointerInput(box, maxScale, scanKey, rotationTransitionKey) {
                    // Pinch and pan handler. It acts when two or more pointers are pressed, or
                    // when the scale is past 1.01 so that one finger pans. A single finger at
                    // scale 1 is ignored, as is any event another handler has already consumed.
                    awaitEachGesture {
                        // Accept the first down even if the tap detector has already consumed it.
                        awaitFirstDown(requireUnconsumed = false)
                        // Loops until every pointer is lifted, so one gesture covers the whole
                        // touch sequence.
                        do {
                            val event = awaitPointerEvent()
                            val pointerCount = event.changes.count { it.pressed }
                            val alreadyConsumed = event.changes.any { it.isConsumed }
                            if (!alreadyConsumed && (pointerCount >= 2 || scale > 1.01f)) {
                                val zoom = event.calculateZoom()
                                val pan = event.calculatePan()
                                if (zoom != 1f || pan != Offset.Zero) {
                                    animationJob.value?.cancel()
                                    // The centroid uses the previous pointer positions, so the
                                    // anchor is where the fingers were before this event's
                                    // movement, measured from the viewport centre as in double
                                    // tap.
                                    val anchor = event.calculateCentroid(useCurrent = false) -
                                        Offset(viewportW / 2f, viewportH / 2f)
                                    val nextScale = (scale * zoom).coerceIn(MIN_SCALE, maxScale)
                                    val nextOffset = Offset(
                                        FitMath.zoomedTranslation(offset.x, scale, nextScale, anchor.x),
                                        FitMath.zoomedTranslation(offset.y, scale, nextScale, anchor.y),
                                    ) + pan
                                    offset = clamp(viewportW, viewportH, box, nextOffset, nextScale)
                                    // A scale within 0.01 of 1 snaps to exactly 1, so after
                                    // pinching back out the 1.01 pan test and the 1.05 double-tap
                                    // test see an unzoomed page.
                                    scale = if (abs(nextScale - MIN_SCALE) < 0.01f) MIN_SCALE else nextScale
                                    // Only pointers that moved are consumed; pointers that stayed
                                    // still are left unconsumed.
                                    event.changes.forEach { if (it.positionChanged()) it.consume() }
                                }
                            }
                        } while (event.changes.any { it.pressed })
                    }
                },
            contentAlignment = Alignment.Center,
        ) {
            // The box is laid out at the fitted size converted to dp, and graphicsLayer only
            // scales and moves what is drawn, so layout stays fixed. alpha carries the entrance
            // fade.
            Box(
                Modifier
                    .size(width = with(density) { box.width.toDp() }, height = with(density) { box.height.toDp() })
                    .graphicsLayer {
                        scaleX = scale
                        scaleY = scale
                        translationX = offset.x
                        translationY = offset.y
                        alpha = entrance.value
                    },
                contentAlignment = Alignment.TopStart,
            ) {
                // Crossfade keyed on the bitmap blends a new version in over 300 ms, or swaps it
                // at once under reduced motion. FillBounds stretches the image to the box exactly.
                Crossfade(
                    targetState = bitmap,
                    animationSpec = if (reduced) snap() else tween(300),
                    label = "zoom-image-version",
                ) { versionBitmap ->
                    Image(
                        bitmap = versionBitmap,
                        contentDescription = contentDescription,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.FillBounds,
                    )
                }

                // The highlight is in normalized box units. A rect whose width or height after
                // normalized() is zero or negative is not drawn.
                val normalized = highlight?.normalized()?.takeIf { it.width > 0f && it.height > 0f }
                if (normalized != null) {
                    Canvas(Modifier.fillMaxSize()) {
                        // Each edge is a fraction of the box size, so a left of 0.25 in a 400 px
                        // box starts at 100 px.
                        val left = normalized.left * size.width
                        val top = normalized.top * size.height
                        val width = normalized.width * size.width
                        val height = normalized.height * size.height
                        drawRect(
                            color = highlightColor.copy(alpha = 0.12f),
                            topLeft = Offset(left, top),
                            size = Size(width, height),
                        )
                        // Stroke widths are divided by scale because the layer multiplies them
                        // back. At scale 2 the 4 dp white edge is drawn at 2 dp and shows as 4 dp,
                        // so the outline keeps the same on-screen width at any zoom.
                        drawRect(
                            color = Color.White,
                            topLeft = Offset(left, top),
                            size = Size(width, height),
                            style = Stroke(width = 4.dp.toPx() / scale),
                        )
                        // The 2 dp blue line is drawn after the 4 dp white one, so the white shows
                        // as a border on each side of the blue.
                        drawRect(
                            color = highlightColor,
                            topLeft = Offset(left, top),
                            size = Size(width, height),
                            style = Stroke(width = 2.dp.toPx() / scale),
                        )
                    }
                }
            }
        }
    }
}
