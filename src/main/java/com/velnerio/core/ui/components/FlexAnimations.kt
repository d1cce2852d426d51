/*
 * Provides Compose loading and motion effects: a shimmering skeleton placeholder, a fade-and-rise
 * entrance modifier, count-up text for a single Long or for numbers inside a string, and an
 * animated success checkmark. Each one reads rememberReducedMotion() and LocalInspectionMode, and
 * when either is set it shows the final state at once with no animation. Entrance and count-up
 * progress is kept in rememberSaveable, so leaving and re-entering composition does not replay an
 * effect that already finished. Both CountUpText overloads use the same 600 ms ease-out
 * interpolation.
 */
package com.velnerio.core.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animate
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathMeasure
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.onPlaced
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.velnerio.core.common.KoreanFormat
import com.velnerio.core.ui.theme.FlexColors
import com.velnerio.core.ui.theme.FlexMotion
import com.velnerio.core.ui.theme.rememberReducedMotion
import com.velnerio.core.ui.theme.withTabularNumbers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.roundToLong

/**
 * Fills the available width when width is Dp.Unspecified, otherwise uses the fixed width. The
 * caller's modifier comes before the sizing, clip and shimmer.
 */
@Composable
fun SkeletonBlock(
    modifier: Modifier = Modifier,
    width: Dp = Dp.Unspecified,
    height: Dp = 16.dp,
    radius: Dp = 8.dp,
) {
    // clip comes before shimmer, so the gradient rectangle drawn by shimmer is cut to the rounded
    // shape.
    val base = Modifier
        .then(if (width == Dp.Unspecified) Modifier.fillMaxWidth() else Modifier.width(width))
        .height(height)
        .clip(RoundedCornerShape(radius))
        .shimmer()
    Box(modifier = modifier.then(base))
}

/**
 * Sweeps a highlight band across the window every 1300 ms. Each block subtracts its own root
 * x-position from the band position, so separate blocks show the band at the same screen spot and
 * look like one sweep.
 */
fun Modifier.shimmer(
    baseColor: Color = FlexColors.grey100,
    highlightColor: Color = FlexColors.grey50,
): Modifier = composed {
    // With reduced motion or in inspection mode there is no infinite transition, only a flat base
    // colour.
    if (rememberReducedMotion() || LocalInspectionMode.current) return@composed Modifier.background(baseColor)
    val transition = rememberInfiniteTransition(label = "shimmer")
    val progress by transition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(1300, easing = LinearEasing),
            repeatMode = RepeatMode.Restart,
        ),
        label = "shimmerProgress",
    )
    val windowWidth = LocalWindowInfo.current.containerSize.width.toFloat()
    // Set in onPlaced and read inside drawBehind. Because it is state, a change in position
    // redraws the block.
    val originX = remember { mutableFloatStateOf(0f) }
    Modifier
        .onPlaced { originX.floatValue = it.positionInRoot().x }
        .drawBehind {
            // Falls back to the node's own width when the window size is still zero.
            val w = if (windowWidth > 0f) windowWidth else size.width
            // The band is 45% of the width but never narrower than 120dp.
            val band = maxOf(w * 0.45f, 120.dp.toPx())
            // This value is in root coordinates shifted into local coordinates. For example, with
            // w=1000, band=450 and originX=0, progress 0 gives center -450, so the band spans
            // -675..-225, fully off the left edge. Progress 1 gives -450+1900=1450, fully off the
            // right edge.
            val center = -band + progress * (w + band * 2f) - originX.floatValue
            // Outside start..end the gradient clamps to its edge colours, so everything except the
            // band is baseColor.
            drawRect(
                brush = Brush.linearGradient(
                    colors = listOf(baseColor, highlightColor, baseColor),
                    start = Offset(center - band / 2f, 0f),
                    end = Offset(center + band / 2f, 0f),
                ),
            )
        }
}

fun Modifier.appearAnimation(index: Int = 0, key: Any? = null): Modifier = composed {
    // 본 이력은 rememberSaveable 로 보존 — 뷰포트를 벗어나 disposal 됐다가 스크롤로 돌아와도
    // 등장 효과를 다시 재생하지 않고 즉시 최종 상태로 둔다.
    // reduced motion·캡처(Preview/스크린샷 테스트)와 아래쪽(index >= 8) 항목은 처음부터 본 것으로 시드한다.
    val reduced = rememberReducedMotion()
    val captureMode = LocalInspectionMode.current
    // key is an input to rememberSaveable, so a new key recreates the flag and the entrance can
    // play again for the new content.
    val seen = rememberSaveable(key) { mutableStateOf(reduced || captureMode || index >= FlexMotion.StaggerMaxItems) }
    // Once seen, the item gets a plain Modifier, and the graphicsLayer is removed on the next
    // recomposition.
    if (seen.value) return@composed Modifier
    val progress = remember { Animatable(0f) }
    val risePx = with(LocalDensity.current) { FlexMotion.appearRise.toPx() }
    // seen is set only after animateTo completes. If the item leaves composition mid-animation,
    // the flag stays false and the effect replays from 0 on return.
    LaunchedEffect(Unit) {
        // 첫 항목과 아래쪽 항목(index >= 8)은 스태거 지연 없이 바로 시작한다.
        if (index > 0 && index < FlexMotion.StaggerMaxItems) delay(minOf(index, 3) * FlexMotion.StaggerMillis.toLong())
        progress.animateTo(1f, tween(FlexMotion.DurationLong, easing = FlexMotion.easeOut))
        seen.value = true
    }
    // progress is read inside the layer block, so each frame updates only the layer and does not
    // recompose.
    Modifier.graphicsLayer {
        val p = progress.value
        alpha = p
        // At p=0 the item is transparent and risePx below its place. At p=1 it is opaque and in
        // place.
        translationY = (1f - p) * risePx
    }
}

@Composable
fun CountUpText(
    value: Long,
    modifier: Modifier = Modifier,
    format: (Long) -> String = { KoreanFormat.number(it) },
    style: TextStyle = LocalTextStyle.current,
    color: Color = Color.Unspecified,
    textAlign: TextAlign? = null,
    maxLines: Int = 1,
    autoSize: TextAutoSize? = null,
    animateOnFirstShow: Boolean = true,
) {
    val reduced = rememberReducedMotion() || LocalInspectionMode.current
    // 재등장 시 카운트 업을 반복하지 않도록 표시 값을 rememberSaveable 로 보존한다.
    val display = rememberSaveable { mutableLongStateOf(if (animateOnFirstShow && !reduced) 0L else value) }
    // A new value cancels the running animation. It restarts from whatever display currently
    // shows, so a change mid-count continues without jumping.
    LaunchedEffect(value, reduced) {
        val from = display.longValue
        if (from == value || reduced) {
            display.longValue = value
        } else {
            // p is the eased fraction. For example, from=100, value=600 and p=0.5 give 100 + 250 =
            // 350.
            animate(0f, 1f, animationSpec = tween(600, easing = FlexMotion.easeOut)) { p, _ ->
                display.longValue = from + ((value - from).toDouble() * p).roundToLong()
            }
            // Sets the exact target after the animation, so rounding cannot leave it off by one.
            display.longValue = value
        }
    }
    Text(
        text = format(display.longValue),
        modifier = modifier,
        style = style.withTabularNumbers(),
        color = color,
        textAlign = textAlign,
        maxLines = maxLines,
        autoSize = autoSize,
        overflow = TextOverflow.Ellipsis,
    )
}

@Composable
fun CountUpText(
    text: String,
    modifier: Modifier = Modifier,
    style: TextStyle = LocalTextStyle.current,
    color: Color = Color.Unspecified,
    textAlign: TextAlign? = null,
    maxLines: Int = 1,
    autoSize: TextAutoSize? = null,
    animateOnFirstShow: Boolean = true,
) {
    // A null template means no numbers were extracted, and the raw text is shown.
    val template = remember(text) { CountUpTemplate.parse(text) }
    val reduced = rememberReducedMotion() || LocalInspectionMode.current
    // 문자열 속 숫자들을 카운트 업한다. 최초 등장 애니메이션은 animateOnFirstShow 이면서
    // reduced 가 아닐 때만 0에서 시작한다.
    val animatedOnce = rememberSaveable { mutableStateOf(!animateOnFirstShow || reduced) }
    // Records which template shownNumbers belong to. Rendering checks it, so numbers from an old
    // text are never put into a new one.
    val shownTemplate = remember { mutableStateOf(template) }
    val shownNumbers = remember {
        mutableStateOf(template?.numbers?.let { if (animatedOnce.value) it else it.map { 0L } })
    }
    LaunchedEffect(template, reduced) {
        // Clears both states, so the raw text is rendered.
        if (template == null) {
            shownTemplate.value = template
            shownNumbers.value = null
            return@LaunchedEffect
        }
        val target = template.numbers
        val previous = shownNumbers.value
        // 구조(프리픽스/구분자/서픽스)가 같으면 기존 값에서 이어서 변화분만 반영하고,
        // 구조가 달라지면 최종 문자열로 바로 점프한다.
        val from = when {
            reduced -> target
            !animatedOnce.value -> target.map { 0L }
            // For example, previous [3,1] and target [3,2] with the same shape animate only the
            // second number from 1 to 2. The first stays 3 because f equals t.
            previous != null && shownTemplate.value?.sameShapeAs(template) == true -> previous
            else -> target
        }
        // Marked before the animation starts, so a cancelled first run does not start again from
        // zeros.
        animatedOnce.value = true
        shownTemplate.value = template
        shownNumbers.value = from
        // Already at target, for example with reduced motion or a changed shape, so there is
        // nothing to animate.
        if (from == target) return@LaunchedEffect
        // Pairs numbers by position and interpolates each one the same way as the Long overload.
        animate(0f, 1f, animationSpec = tween(600, easing = FlexMotion.easeOut)) { p, _ ->
            shownNumbers.value = from.zip(target) { f, t -> f + ((t - f).toDouble() * p).roundToLong() }
        }
        shownNumbers.value = target
    }
    // 숫자 추출에 실패했거나(template == null), 표시 중인 숫자가 아직 이번 텍스트 기준으로 갱신되지
    // 않았으면 원문 그대로 둔다.
    val rendered = if (template != null && shownTemplate.value == template && shownNumbers.value != null &&
        shownNumbers.value!!.size == template.numbers.size
    ) {
        template.render(shownNumbers.value!!)
    } else {
        text
    }
    Text(
        text = rendered,
        modifier = modifier,
        style = style.withTabularNumbers(),
        color = color,
        textAlign = textAlign,
        maxLines = maxLines,
        autoSize = autoSize,
        overflow = TextOverflow.Ellipsis,
    )
}

@Composable
fun SuccessCheck(
    modifier: Modifier = Modifier,
    size: Dp = 72.dp,
    color: Color = FlexColors.green500,
    playHaptic: Boolean = true,
    contentDescription: String = "완료",
    onFinished: (() -> Unit)? = null,
) {
    val reduced = rememberReducedMotion() || LocalInspectionMode.current
    val haptic = LocalHapticFeedback.current
    // With reduced motion both start at 1, so the full circle and check are drawn immediately.
    val circle = remember { Animatable(if (reduced) 1f else 0f) }
    val tick = remember { Animatable(if (reduced) 1f else 0f) }
    // The circle runs 0–320 ms, and the tick starts at 140 ms and ends at 460 ms. The haptic and
    // onFinished run only after the tick ends, or at once when reduced.
    LaunchedEffect(Unit) {
        if (!reduced) {
            launch { circle.animateTo(1f, tween(320, easing = FlexMotion.easeOut)) }
            delay(140)
            tick.animateTo(1f, tween(320, easing = FlexMotion.easeOut))
        }
        if (playHaptic) haptic.performSuccessHaptic()
        onFinished?.invoke()
    }
    Spacer(
        modifier
            .size(size)
            .semantics(mergeDescendants = false) { this.contentDescription = contentDescription }
            .drawWithCache {
                val w = this.size.width
                val h = this.size.height
                val check = Path().apply {
                    // The check's three points are fractions of the box, so the mark scales with
                    // size.
                    moveTo(w * 0.29f, h * 0.52f)
                    lineTo(w * 0.44f, h * 0.66f)
                    lineTo(w * 0.72f, h * 0.37f)
                }
                val measure = PathMeasure().apply { setPath(check, false) }
                val drawn = Path()
                val stroke = Stroke(
                    width = w * 0.085f,
                    cap = StrokeCap.Round,
                    join = StrokeJoin.Round,
                )
                onDrawBehind {
                    // The radius grows from 0 to half the smaller side as circle goes from 0 to 1.
                    drawCircle(color, radius = this.size.minDimension / 2f * circle.value)
                    val progress = tick.value
                    // At zero nothing is drawn, which skips an empty segment.
                    if (progress > 0f) {
                        drawn.reset()
                        // drawn is reset and refilled with the first progress fraction of the
                        // polyline length. For example, 0.5 draws half of it, starting with a
                        // moveTo.
                        measure.getSegment(0f, measure.length * progress, drawn, true)
                        drawPath(drawn, Color.White, style = stroke)
                    }
                }
            },
    )
}
