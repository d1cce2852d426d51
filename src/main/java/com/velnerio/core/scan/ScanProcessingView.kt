/*
 * Shows a scan page while it is being enhanced, then reveals the final result. ScanProcessingView
 * decodes the original bitmap, and the clean one only at Done. It downgrades Done to Failed when
 * the clean image is missing or fails. An effect then waits out the rest of the sweep, flips
 * `revealed`, and after a finish delay calls `onFinished`. The displayed phase drives
 * ProcessingHeader (chip, title, subtitle) and PageStage (fitted page, crossfade from original to
 * clean, sweep overlay, badge). The saved `revealed` and `finished` flags are shared by the effect
 * and the skip tap, and keep the callback from firing twice.
 */
package com.velnerio.core.scan

import android.os.SystemClock
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.Crossfade
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.velnerio.core.ui.components.shimmer
import com.velnerio.core.ui.theme.FlexColors
import com.velnerio.core.ui.theme.FlexMotion
import com.velnerio.core.ui.theme.rememberReducedMotion
import kotlinx.coroutines.delay

/**
 * Passed as the size argument to rememberFullPageBitmap for both the original and the clean page,
 * so both decode with the same setting.
 */
private const val PAGE_DECODE_EDGE = 1600

/**
 * Full-screen view shown while a captured scan page is being enhanced.
 *
 * The terminal phase is revealed only after the remaining sweep time has
 * elapsed; [onFinished] is then called once, either after the finish delay or
 * when the user taps "바로 다음으로".
 */
@Composable
fun ScanProcessingView(
    originalPath: String,
    cleanPath: String?,
    phase: ScanProcessingPhase,
    modifier: Modifier = Modifier,
    onFinished: (() -> Unit)? = null,
) {
    // Inspection mode counts as reduced motion, so previews get snap transitions, no sweep and the
    // reduced delays.
    val reduced = rememberReducedMotion() || LocalInspectionMode.current
    // The effect reads the callback through this state, so a new lambda from the caller is used
    // without restarting the effect's pending delays.
    val latestOnFinished = rememberUpdatedState(onFinished)
    // Keyed on originalPath, so a new page restarts the clock. It is not saved, so a recreated
    // view measures from its own start; a saved `revealed` then skips that wait anyway.
    val startedAt = remember(originalPath) { SystemClock.uptimeMillis() }

    // Both pages are decoded with the same size argument, so the crossfade swaps like-sized
    // images.
    val original = rememberFullPageBitmap(originalPath, PAGE_DECODE_EDGE)
    // The clean path is handed over only at Done, so the clean decode starts when enhancement is
    // reported finished.
    val clean = rememberFullPageBitmap(
        if (phase == ScanProcessingPhase.Done) cleanPath else null,
        PAGE_DECODE_EDGE,
    )
    // Done without a usable clean image is treated as Failed.
    val effectivePhase = if (
        phase == ScanProcessingPhase.Done &&
        (cleanPath.isNullOrBlank() || clean.value is ScanBitmapState.Failed)
    ) {
        ScanProcessingPhase.Failed
    } else {
        phase
    }
    // Used as an effect key, so a Done that is still loading its clean bitmap relaunches the
    // effect once the bitmap turns Ready.
    val cleanReady = clean.value is ScanBitmapState.Ready

    // revealed flips once the remaining sweep time has elapsed since show.
    // SystemClock uptime is monotonic, unaffected by wall clock changes.
    var revealed by rememberSaveable(originalPath) { mutableStateOf(false) }
    // Set by whichever comes first, the effect or the skip tap. Both check it before invoking, so
    // onFinished runs at most once per originalPath.
    var finished by rememberSaveable(originalPath) { mutableStateOf(false) }

    // Any key change cancels a pending delay and restarts the effect. Because elapsed time is
    // measured from startedAt, a restart only waits for what is left. For example, Done arriving
    // 900 ms after show waits remainingSweep(900, reduced), not a full sweep.
    LaunchedEffect(effectivePhase, cleanReady, originalPath) {
        val shouldReveal = when (effectivePhase) {
            // While enhancing, nothing is scheduled, and revealed stays false.
            ScanProcessingPhase.Enhancing -> return@LaunchedEffect
            // Done waits until the clean bitmap is ready.
            ScanProcessingPhase.Done -> cleanReady
            // Failed reveals without waiting for any bitmap.
            ScanProcessingPhase.Failed -> true
        }
        if (!shouldReveal) return@LaunchedEffect
        // A restart after the reveal skips the sweep wait and goes straight to the finish step.
        if (!revealed) {
            delay(ScanProcessingDefaults.remainingSweep(SystemClock.uptimeMillis() - startedAt, reduced))
            revealed = true
        }
        if (!finished) {
            delay(ScanProcessingDefaults.finishDelay(reduced))
            // Checked again because a skip tap may have set finished during the delay; without
            // this check, onFinished would run twice.
            if (!finished) {
                finished = true
                // With no callback, the view is still marked finished, which also disables the
                // tap.
                latestOnFinished.value?.invoke()
            }
        }
    }

    // Until revealed, header and stage stay in the Enhancing state.
    val displayPhase = if (revealed) effectivePhase else ScanProcessingPhase.Enhancing
    // The clean image appears only after the reveal. A Done phase reaches the reveal only once
    // cleanReady is true, so the crossfade has a Ready bitmap to show.
    val showCleanImage = revealed && effectivePhase == ScanProcessingPhase.Done

    // Remembered so the indication-free clickable keeps one interaction source across
    // recompositions.
    val interaction = remember { MutableInteractionSource() }
    BoxWithConstraints(
        modifier = modifier
            .fillMaxSize()
            .background(FlexColors.white)
            // Tapping to skip is disabled until the phase is revealed.
            .clickable(
                interactionSource = interaction,
                indication = null,
                enabled = revealed && !finished && onFinished != null,
                onClickLabel = "바로 다음으로",
            ) {
                // Same guard as the effect. Setting finished here makes the effect's pending
                // finish delay end without calling back.
                if (!finished) {
                    finished = true
                    latestOnFinished.value?.invoke()
                }
            },
    ) {
        // Side-by-side layout only for wide landscape space. For example, 900×600 dp uses the Row,
        // while 600×900 dp or 500×300 dp uses the Column.
        if (maxWidth >= 600.dp && maxWidth > maxHeight) {
            Row(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = 40.dp, vertical = 32.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(48.dp),
            ) {
                // Page on the left and header on the right. Both have weight 1f, so they split the
                // width, and the header is further capped at 420 dp.
                PageStage(
                    originalState = original.value,
                    cleanState = clean.value,
                    showClean = showCleanImage,
                    sweeping = displayPhase == ScanProcessingPhase.Enhancing && !reduced,
                    done = displayPhase == ScanProcessingPhase.Done,
                    reduced = reduced,
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxSize(),
                )
                ProcessingHeader(
                    phase = displayPhase,
                    reduced = reduced,
                    centered = false,
                    modifier = Modifier
                        .weight(1f)
                        .widthIn(max = 420.dp),
                )
            }
        } else {
            // Portrait or narrow space: the header sits above the page, both centered and capped
            // at 560 dp.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = 24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Spacer(Modifier.height(24.dp))
                ProcessingHeader(
                    phase = displayPhase,
                    reduced = reduced,
                    centered = true,
                    modifier = Modifier.widthIn(max = 560.dp),
                )
                Spacer(Modifier.height(28.dp))
                // weight(1f) gives the page whatever height is left after the header and the 24,
                // 28 and 32 dp spacers.
                PageStage(
                    originalState = original.value,
                    cleanState = clean.value,
                    showClean = showCleanImage,
                    sweeping = displayPhase == ScanProcessingPhase.Enhancing && !reduced,
                    done = displayPhase == ScanProcessingPhase.Done,
                    reduced = reduced,
                    modifier = Modifier
                        .weight(1f)
                        .widthIn(max = 560.dp)
                        .fillMaxWidth(),
                )
                Spacer(Modifier.height(32.dp))
            }
        }
    }
}

/**
 * Header that animates between per-phase content: a chip, a heading title and a subtitle, with
 * texts from ScanProcessingDefaults.
 */
@Composable
private fun ProcessingHeader(
    phase: ScanProcessingPhase,
    reduced: Boolean,
    centered: Boolean,
    modifier: Modifier = Modifier,
) {
    // Phase changes are announced politely.
    AnimatedContent(
        targetState = phase,
        modifier = modifier.semantics(mergeDescendants = false) {
            // mergeDescendants = false keeps the chip, title and subtitle as separate
            // accessibility nodes inside the live region.
            liveRegion = LiveRegionMode.Polite
        },
        transitionSpec = {
            if (reduced) {
                // With reduced motion the content swaps instantly. Otherwise the incoming header
                // slides up from a quarter of its height and starts fading in at 80 ms, while the
                // outgoing one fades over 150 ms and moves up by a sixth.
                fadeIn(snap()) togetherWith fadeOut(snap())
            } else {
                (fadeIn(tween(300, delayMillis = 80)) +
                    slideInVertically(
                        animationSpec = tween(300, easing = FlexMotion.emphasizedDecelerate),
                    ) { it / 4 }) togetherWith
                    (fadeOut(tween(150)) +
                        slideOutVertically(animationSpec = tween(150)) { -it / 6 })
            }
        },
        label = "processing-header",
    ) { targetPhase ->
        Column(
            modifier = Modifier.fillMaxWidth(),
            horizontalAlignment = if (centered) Alignment.CenterHorizontally else Alignment.Start,
        ) {
            // Uses targetPhase rather than phase, so the outgoing copy keeps its own chip and
            // texts while it animates out.
            PhaseChip(targetPhase)
            Spacer(Modifier.height(14.dp))
            Text(
                text = ScanProcessingDefaults.title(targetPhase),
                color = FlexColors.grey900,
                style = MaterialTheme.typography.headlineLarge,
                textAlign = if (centered) TextAlign.Center else TextAlign.Start,
                modifier = Modifier.semantics { heading() },
            )
            Spacer(Modifier.height(8.dp))
            Text(
                text = ScanProcessingDefaults.subtitle(targetPhase),
                color = FlexColors.grey600,
                style = MaterialTheme.typography.bodyLarge,
                textAlign = if (centered) TextAlign.Center else TextAlign.Start,
            )
        }
    }
}

/**
 * Pill-shaped label whose colours, leading indicator and text all follow the phase.
 */
@Composable
private fun PhaseChip(phase: ScanProcessingPhase) {
    // The first colour fills the pill; the second tints the spinner, the icon and the label.
    val (container, content) = when (phase) {
        ScanProcessingPhase.Enhancing -> Pair(FlexColors.blue50, FlexColors.blue600)
        ScanProcessingPhase.Done -> Pair(FlexColors.green50, FlexColors.green600)
        ScanProcessingPhase.Failed -> Pair(FlexColors.orange50, FlexColors.orange600)
    }
    Row(
        modifier = Modifier
            .background(container, RoundedCornerShape(50))
            .padding(horizontal = 12.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        when (phase) {
            // Enhancing shows an indeterminate spinner whose track is the same tint at 15% alpha.
            ScanProcessingPhase.Enhancing -> CircularProgressIndicator(
                modifier = Modifier.size(14.dp),
                strokeWidth = 2.dp,
                color = content,
                trackColor = content.copy(alpha = 0.15f),
            )
            // The icons have no description because the label text next to them already names the
            // phase.
            ScanProcessingPhase.Done -> Icon(
                imageVector = Icons.Rounded.AutoAwesome,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = content,
            )
            ScanProcessingPhase.Failed -> Icon(
                imageVector = Icons.Rounded.Info,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = content,
            )
        }
        Spacer(Modifier.width(6.dp))
        Text(
            text = ScanProcessingDefaults.chip(phase),
            color = content,
            style = MaterialTheme.typography.labelLarge,
        )
    }
}

/**
 * Sizes the page to the stage by its aspect ratio and layers image, sweep and completion badge. It
 * shows a message if the original failed, or a shimmer while it loads.
 */
@Composable
private fun PageStage(
    originalState: ScanBitmapState,
    cleanState: ScanBitmapState,
    showClean: Boolean,
    sweeping: Boolean,
    done: Boolean,
    reduced: Boolean,
    modifier: Modifier = Modifier,
) {
    val density = LocalDensity.current
    BoxWithConstraints(modifier = modifier, contentAlignment = Alignment.Center) {
        val ready = originalState as? ScanBitmapState.Ready
        // The 0.75 fallback gives the placeholder a page shape while the original is loading or
        // failed.
        val aspectRatio = ready?.aspectRatio ?: 0.75f
        // Fit the page into the stage, keeping a margin on every side.
        val maxWidthPx = with(density) { maxWidth.toPx() }
        // The ratio becomes the width over a fixed height of 1000; for example, 0.75 gives a
        // 750×1000 source handed to FitMath.contain.
        val maxHeightPx = with(density) { maxHeight.toPx() }
        // The same 14 dp inset is subtracted from both axes. coerceAtLeast(1f) keeps the bounds
        // positive: 20 px minus 28 px would be -8, so it becomes 1.
        val horizontalInset = with(density) { 14.dp.toPx() }
        val fitted = FitMath.contain(
            aspectRatio * 1000f,
            1000f,
            (maxWidthPx - horizontalInset * 2f).coerceAtLeast(1f),
            (maxHeightPx - horizontalInset * 2f).coerceAtLeast(1f),
        )
        // Converted back to dp because Modifier.size takes dp.
        val pageWidth = with(density) { fitted.width.toDp() }
        val pageHeight = with(density) { fitted.height.toDp() }
        val pageShape = RoundedCornerShape(16.dp)

        // Outer box is exactly page-sized and not clipped, so the offset badge can stick out past
        // the corner into the 14 dp margin.
        Box(
            modifier = Modifier.size(pageWidth, pageHeight),
            contentAlignment = Alignment.TopStart,
        ) {
            // clip precedes background, border and the sweep, so all of them are cut to the 16 dp
            // rounded corners.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .shadow(
                        elevation = 16.dp,
                        shape = pageShape,
                        ambientColor = FlexColors.shadow,
                        spotColor = FlexColors.shadow,
                    )
                    .clip(pageShape)
                    .background(FlexColors.white)
                    .border(1.dp, FlexColors.grey100, pageShape)
                    // The sweep is drawn on the page container only; the
                    // completion badge sibling below is not overlaid.
                    .lightSweep(sweeping)
                    .semantics {
                        // The description switches at the same moment as the crossfade target, so
                        // it names the image being shown.
                        contentDescription = if (showClean) "보정한 스캔" else "스캔한 원본"
                    },
            ) {
                // A failed original shows a message, a loading one shows a shimmer, and a ready
                // one shows the image.
                when {
                    ready == null && originalState is ScanBitmapState.Failed ->
                        ImageUnavailable(
                            message = "스캔 이미지를 불러올 수 없어요",
                            modifier = Modifier.align(Alignment.Center),
                        )
                    ready == null -> Box(modifier = Modifier.fillMaxSize().shimmer())
                    else -> {
                        // The target stays the original until the view is revealed at Done and the
                        // clean bitmap is Ready. The crossfade therefore runs once, original to
                        // clean, over 650 ms (or instantly with reduced motion).
                        val clean = cleanState as? ScanBitmapState.Ready
                        Crossfade(
                            targetState = if (!showClean || clean == null) ready else clean,
                            animationSpec = if (reduced) {
                                snap()
                            } else {
                                tween(650, easing = FlexMotion.standard)
                            },
                            label = "processing-page",
                        ) { page ->
                            Image(
                                bitmap = page.image,
                                contentDescription = null,
                                modifier = Modifier.fillMaxSize(),
                            )
                        }
                    }
                }
            }
            // Completion badge pops onto the page corner at Done.
            AnimatedVisibility(
                visible = done,
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .offset(x = 12.dp, y = 12.dp),
                enter = if (reduced) {
                    // Reduced motion only fades the badge in. Otherwise it fades over 150 ms while
                    // springing up from 60% scale. Exit always snaps, so the badge vanishes at
                    // once when done turns false.
                    fadeIn(snap())
                } else {
                    fadeIn(tween(150)) + scaleIn(
                        animationSpec = FlexMotion.popSpring(),
                        initialScale = 0.6f,
                    )
                },
                exit = fadeOut(snap()),
            ) {
                // The 24 dp circle is offset by 12 dp, half its size, so its center sits on the
                // page's bottom-right corner.
                Box(
                    modifier = Modifier
                        .size(24.dp)
                        .background(FlexColors.green600, CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        imageVector = Icons.Rounded.Check,
                        contentDescription = "보정 완료",
                        modifier = Modifier.size(16.dp),
                        tint = FlexColors.white,
                    )
                }
            }
        }
    }
}

/**
 * Draws a white highlight band moving down the page with a thin blue line at
 * its center while [active]; fades out when deactivated.
 */
@Composable
private fun Modifier.lightSweep(active: Boolean): Modifier {
    // Strength fades to zero over 300ms instead of popping off; once faded,
    // the sweep is no longer drawn.
    val strength by animateFloatAsState(
        targetValue = if (active) 1f else 0f,
        animationSpec = tween(300),
        label = "sweep-strength",
    )
    // Once inactive and faded, the unmodified modifier is returned, so the infinite transition
    // leaves composition and stops animating.
    if (!active && strength <= 0.01f) return this
    // Progress runs linearly from 0 to 1 every 1600 ms, then jumps back to 0.
    val transition = rememberInfiniteTransition(label = "sweep")
    val progress by transition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(1600, easing = LinearEasing),
            repeatMode = RepeatMode.Restart,
        ),
        label = "sweep-progress",
    )
    return drawWithContent {
        // Content is drawn first, so the band and line paint over the page image.
        drawContent()
        // The band is 22% of the page height, and the drawn rectangle is twice that, centered on
        // bandCenter. For a 1000 px page: bandHeight 220, rectangle 440 px tall, from center−220
        // to center+220.
        val bandHeight = size.height * 0.22f
        // The band's peak alpha is 0.62 × strength, so during the 300 ms fade-out it dims
        // gradually; at strength 0.5 the peak is 0.31.
        val bandCenter = SweepMath.bandCenter(progress, size.height, bandHeight)
        // White band, brightest at its center.
        drawRect(
            brush = Brush.verticalGradient(
                colorStops = arrayOf(
                    0f to Color.White.copy(alpha = 0f),
                    0.5f to Color.White.copy(alpha = 0.62f * strength),
                    1f to Color.White.copy(alpha = 0f),
                ),
                startY = bandCenter - bandHeight,
                endY = bandCenter + bandHeight,
            ),
            topLeft = Offset(0f, bandCenter - bandHeight),
            size = Size(size.width, bandHeight * 2f),
        )
        // 2dp blue line through the band center, fading toward the sides.
        val stroke = 2.dp.toPx()
        // The line is centered on bandCenter, and its mid-width alpha is 0.5 × strength, so it
        // fades together with the band.
        drawRect(
            brush = Brush.horizontalGradient(
                listOf(
                    FlexColors.blue500.copy(alpha = 0f),
                    FlexColors.blue500.copy(alpha = 0.5f * strength),
                    FlexColors.blue500.copy(alpha = 0f),
                ),
            ),
            topLeft = Offset(0f, bandCenter - stroke / 2f),
            size = Size(size.width, stroke),
        )
    }
}
