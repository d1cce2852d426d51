/*
 * Builds the full-screen progress display for an analysis run: a floating icon, a title and
 * subtitle, a numbered step list, an optional result-preview slot and an optional cancel button.
 * AnalysisProgressView picks a one- or two-column layout from the available width and passes
 * currentStep to StepList. StepList asks AnalysisProgressMath for each step's StepState and for
 * one spoken summary. Each StepRow then draws its indicator, label and connector from that state.
 * Every animated piece checks rememberReducedMotion and falls back to snaps or a static pose, and
 * some pieces also treat LocalInspectionMode as reduced.
 */
package com.velnerio.core.scan

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.velnerio.core.ui.components.Hairline
import com.velnerio.core.ui.components.Icon3D
import com.velnerio.core.ui.components.SkeletonBlock
import com.velnerio.core.ui.components.FlexSecondaryButton
import com.velnerio.core.ui.components.FlexIcons
import com.velnerio.core.ui.components.FlexImages
import com.velnerio.core.ui.components.appearAnimation
import com.velnerio.core.ui.components.contentMaxWidth
import com.velnerio.core.ui.components.screenHorizontalPadding
import com.velnerio.core.ui.theme.FlexColors
import com.velnerio.core.ui.theme.FlexMotion
import com.velnerio.core.ui.theme.rememberReducedMotion
import com.velnerio.core.ui.theme.withTabularNumbers

/**
 * Value-bar widths that AnalysisResultSkeleton cycles through by row index (i % 7), so adjacent
 * rows differ in length; the eighth row (i = 7) reuses 0.62f.
 */
private val SKELETON_WIDTHS = floatArrayOf(0.62f, 0.48f, 0.72f, 0.40f, 0.56f, 0.68f, 0.50f)

/**
 * AI 분석 진행 화면.
 * 회전·펄스 모션은 리듀스드 모션에서 정지 상태로 내려앉는다.
 */
@Composable
fun AnalysisProgressView(
    currentStep: Int,
    onCancel: (() -> Unit)?,
    modifier: Modifier = Modifier,
    steps: List<String> = AnalysisProgressDefaults.Steps,
    title: String = "AI가 내용을 읽고 있어요",
    subtitle: String? = "스캔한 내용을 읽고 표로 정리하고 있어요. 잠시만 기다려 주세요.",
    activeStepCaption: String? = null,
    cancelText: String = "분석 취소",
    preview: (@Composable () -> Unit)? = { AnalysisResultSkeleton() },
) {
    // Computed once so the scrolling content and the cancel button share the same side inset and
    // their edges line up.
    val h = screenHorizontalPadding()

    BoxWithConstraints(modifier = modifier.fillMaxSize().background(FlexColors.white)) {
        // At 720dp or more the screen counts as wide, which widens the content cap from 640dp to
        // 960dp and allows the side-by-side layout below.
        val wide = maxWidth >= 720.dp
        Column(modifier = Modifier.fillMaxSize()) {
            // 단계 진행 컬럼 + (넓은 화면) 미리보기를 2열로.
            Column(
                modifier =
                    Modifier.weight(1f).verticalScroll(rememberScrollState()).contentMaxWidth(if (wide) 960.dp else 640.dp)
                        .padding(horizontal = h),
            ) {
                Spacer(Modifier.height(20.dp))
                FloatingAiIcon()
                Spacer(Modifier.height(16.dp))
                Text(title, Modifier.semantics { heading() }, FlexColors.grey900, style = MaterialTheme.typography.headlineLarge)
                if (!subtitle.isNullOrBlank()) {
                    Spacer(Modifier.height(8.dp))
                    Text(subtitle, color = FlexColors.grey600, style = MaterialTheme.typography.bodyLarge)
                }
                Spacer(Modifier.height(28.dp))

                // The two-column layout needs both a wide screen and a non-null preview; otherwise
                // the steps and any preview stack vertically.
                if (wide && preview != null) {
                    Row(horizontalArrangement = Arrangement.spacedBy(32.dp), verticalAlignment = Alignment.Top) {
                        StepList(steps, currentStep, activeStepCaption, Modifier.weight(1f))
                        // Weights 1 to 1.3 give the step list about 43% of the row width left
                        // after the 32dp gap, and the preview about 57%.
                        Box(modifier = Modifier.weight(1.3f), contentAlignment = Alignment.TopStart) { preview() }
                    }
                } else {
                    StepList(steps, currentStep, activeStepCaption)
                    if (preview != null) {
                        Spacer(Modifier.height(28.dp))
                        preview()
                    }
                }
                Spacer(Modifier.height(24.dp))
            }

            // The button sits outside the scrolling column, which takes weight 1f, so it stays
            // pinned at the bottom while the content scrolls; passing null for onCancel removes
            // it.
            if (onCancel != null) {
                FlexSecondaryButton(
                    text = cancelText,
                    onClick = onCancel,
                    modifier =
                        Modifier.contentMaxWidth()
                            .padding(start = h, top = 8.dp, end = h, bottom = 12.dp),
                )
            }
        }
    }
}

/**
 * 분석 결과 스켈레톤. 행 사이를 hairline 으로 나누고,
 * 라벨이 없는 칸과 값 칸을 스켈레톤으로 채운다.
 */
@Composable
fun AnalysisResultSkeleton(
    modifier: Modifier = Modifier,
    labels: List<String> = emptyList(),
    rows: Int = 5,
    caption: String? = "결과 미리보기",
) {
    // Non-empty labels decide the row count and rows is then ignored; otherwise rows is clamped to
    // at least one, so rows = 0 still draws one placeholder row.
    val count = if (labels.isNotEmpty()) labels.size else rows.coerceAtLeast(1)
    Column(modifier = modifier.fillMaxWidth()) {
        if (!caption.isNullOrBlank()) {
            Text(
                caption,
                Modifier.padding(start = 4.dp, bottom = 10.dp),
                FlexColors.grey500,
                style = MaterialTheme.typography.labelLarge,
            )
        }
        // mergeDescendants gathers the whole card into one accessibility node described as waiting
        // for results, rather than exposing each placeholder.
        Column(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .background(FlexColors.grey50, RoundedCornerShape(24.dp))
                    .padding(vertical = 6.dp)
                    .semantics(mergeDescendants = true) { contentDescription = "분석 결과를 기다리는 중" },
        ) {
            for (i in 0 until count) {
                // The divider goes before every row except the first, so count rows get count − 1
                // dividers and none at the top or bottom edge.
                if (i > 0) Hairline(startInset = 20.dp, endInset = 20.dp, color = FlexColors.grey100)
                Row(
                    modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp).padding(horizontal = 20.dp, vertical = 14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // getOrNull means only indices past the end of labels get a skeleton label;
                    // both branches keep the same 96dp width, so the value column starts at the
                    // same x on every row.
                    val label = labels.getOrNull(i)
                    if (label != null) {
                        Text(label, Modifier.width(96.dp), FlexColors.grey400, style = MaterialTheme.typography.bodyMedium, maxLines = 1)
                    } else {
                        Box(modifier = Modifier.width(96.dp)) {
                            SkeletonBlock(width = 56.dp, height = 14.dp, radius = 7.dp)
                        }
                    }
                    Spacer(Modifier.width(12.dp))
                    Box(modifier = Modifier.weight(1f)) {
                        SkeletonBlock(
                            height = 18.dp,
                            radius = 9.dp,
                            modifier = Modifier.fillMaxWidth(SKELETON_WIDTHS[i % SKELETON_WIDTHS.size]),
                        )
                    }
                }
            }
        }
    }
}

/** 위아래로 떠다니는 AI 아이콘. 리듀스드 모션 시 정지. */
@Composable
private fun FloatingAiIcon() {
    // In reduced-motion mode, and in previews, the function returns before the infinite transition
    // is created, so the icon is drawn once with no transform.
    val reduced = rememberReducedMotion() || LocalInspectionMode.current
    if (reduced) {
        Icon3D(image = FlexImages.flatAi, size = 64.dp)
        return
    }
    val t = rememberInfiniteTransition(label = "ai-icon")
    // phase swings from −1 to 1 and back over 2200ms per leg, which drives both the offset and the
    // scale below.
    val phase by t.animateFloat(
        initialValue = -1f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(animation = tween(2200, easing = FlexMotion.standard), repeatMode = RepeatMode.Reverse),
        label = "ai-icon-phase",
    )
    Icon3D(
        image = FlexImages.flatAi,
        modifier =
            Modifier.graphicsLayer {
                // At phase = 1 the icon sits 4dp lower and is scaled to 1.02; at phase = −1 it
                // sits 4dp higher at 0.98, so the bob and the breathing stay in sync.
                translationY = phase * 4.dp.toPx()
                val s = 1f + phase * 0.02f
                scaleX = s
                scaleY = s
            },
        size = 64.dp,
    )
}

// ── 단계 목록 ────────────────────────────────────────────────────────────────

@Composable
private fun StepList(
    steps: List<String>,
    currentStep: Int,
    activeStepCaption: String?,
    modifier: Modifier = Modifier,
) {
    // clearAndSetSemantics drops the rows' own semantics and puts one summary in their place. As a
    // polite live region, that summary is announced again when currentStep changes it.
    Column(
        modifier =
            modifier.clearAndSetSemantics {
                liveRegion = LiveRegionMode.Polite
                contentDescription = AnalysisProgressMath.summary(steps, currentStep)
            },
    ) {
        steps.forEachIndexed { index, label ->
            val state = AnalysisProgressMath.stateOf(index, currentStep)
            // nextDone looks one index ahead: the connector under this step turns blue once the
            // following step is in any state other than Pending. The last step reads index
            // steps.size, but it has no connector anyway.
            StepRow(
                number = index + 1,
                label = label,
                state = state,
                caption = if (state == StepState.Active) activeStepCaption else null,
                isLast = index == steps.lastIndex,
                nextDone = AnalysisProgressMath.stateOf(index + 1, currentStep) != StepState.Pending,
                modifier = Modifier.appearAnimation(index = index, key = "analysis-step-$index"),
            )
        }
    }
}

@Composable
private fun StepRow(
    number: Int,
    label: String,
    state: StepState,
    caption: String?,
    isLast: Boolean,
    nextDone: Boolean,
    modifier: Modifier = Modifier,
) {
    // Only the system reduced-motion setting is checked here, so in previews the label and
    // connector colors still use their tweens.
    val reduced = rememberReducedMotion()
    // Done steps fade to mid grey, the active step is darkest and pending steps lightest; reduced
    // motion snaps straight to the target color.
    val labelColor by animateColorAsState(
        targetValue = when (state) {
            StepState.Done -> FlexColors.grey500
            StepState.Active -> FlexColors.grey900
            StepState.Pending -> FlexColors.grey400
        },
        animationSpec = if (reduced) snap() else FlexMotion.stateTween(),
        label = "step-label",
    )
    val connectorColor by animateColorAsState(
        targetValue = if (nextDone) FlexColors.blue500 else FlexColors.grey200,
        animationSpec = if (reduced) snap() else tween(300, easing = FlexMotion.standard),
        label = "step-connector",
    )

    // The indicator column holds the 32dp indicator box and the connector, and CenterHorizontally
    // puts the 2dp connector under the circle's center.
    Row(modifier = modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
        // 원 + 커넥터를 한 컬럼으로 묶어 커넥터가 원 중심에 정렬되도록.
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            StepIndicator(number = number, state = state)
            // The last row gets no connector, so the list ends at its final circle rather than a
            // dangling line.
            if (!isLast) {
                Box(
                    Modifier
                        .padding(vertical = 4.dp)
                        .width(2.dp)
                        .height(22.dp)
                        .background(connectorColor, RoundedCornerShape(1.dp)),
                )
            }
        }
        Spacer(Modifier.width(14.dp))
        // The fixed 32dp height equals the indicator box height, so the label is vertically
        // centered on its circle even though the outer Row aligns to the top.
        Row(
            modifier = Modifier.weight(1f).height(32.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                label,
                Modifier.weight(1f),
                labelColor,
                fontWeight = if (state == StepState.Active) FontWeight.Bold else FontWeight.SemiBold,
                style = MaterialTheme.typography.titleMedium,
            )
            // StepList passes a caption only for the Active step, so any progress text appears
            // beside that row alone.
            if (caption != null) {
                Text(caption, color = FlexColors.grey500, style = MaterialTheme.typography.bodyMedium.withTabularNumbers())
            }
        }
    }
}

/** 단계 원. done/active/pending 상태 전이를 애니메이션. */
@Composable
private fun StepIndicator(number: Int, state: StepState) {
    val reduced = rememberReducedMotion() || LocalInspectionMode.current
    // The state is the content key, so each state change swaps the indicator. The new one fades in
    // over 150ms while springing up from 60% scale, and the old one fades out while shrinking
    // toward 80%. Reduced motion replaces both with instant snaps.
    AnimatedContent(
        targetState = state,
        transitionSpec = {
            if (reduced) {
                fadeIn(snap()) togetherWith fadeOut(snap())
            } else {
                (fadeIn(tween(150)) + scaleIn(FlexMotion.popSpring(), initialScale = 0.6f)) togetherWith
                    (fadeOut(tween(150)) + scaleOut(targetScale = 0.8f))
            }
        },
        label = "step-indicator",
    ) { s ->
        Box(modifier = Modifier.size(32.dp), contentAlignment = Alignment.Center) {
            // Only the Pending circle shows the step number; Done replaces it with a check icon
            // and Active with the spinning ring.
            when (s) {
                StepState.Done ->
                    Box(
                        modifier = Modifier.size(28.dp).background(FlexColors.blue500, CircleShape),
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(
                            imageVector = FlexIcons.check,
                            contentDescription = null,
                            modifier = Modifier.size(16.dp),
                            tint = FlexColors.white,
                        )
                    }
                StepState.Active -> ActiveRing(reduced)
                StepState.Pending ->
                    Box(
                        modifier = Modifier.size(28.dp).background(FlexColors.grey100, CircleShape),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text("$number", color = FlexColors.grey500, style = MaterialTheme.typography.labelLarge.withTabularNumbers())
                    }
            }
        }
    }
}

/** 활성 단계 원: 도는 호 스피너 + 펄스. */
@Composable
private fun ActiveRing(reduced: Boolean) {
    // Both animations share one infinite transition, which is created even when reduced is true;
    // in that case their values are simply not used for drawing.
    val t = rememberInfiniteTransition(label = "active-step")
    // rotation runs linearly from 0 to 360 and restarts every 900ms, giving a constant-speed spin
    // with no ease at the wrap.
    val rotation by t.animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(animation = tween(900, easing = LinearEasing), repeatMode = RepeatMode.Restart),
        label = "active-step-rotation",
    )
    // pulse reverses between 0.75 and 1 every 700ms, so the 8dp center dot breathes between 6dp
    // and 8dp.
    val pulse by t.animateFloat(
        initialValue = 0.75f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(animation = tween(700, easing = FlexMotion.standard), repeatMode = RepeatMode.Reverse),
        label = "active-step-pulse",
    )

    Box(
        modifier = Modifier.size(28.dp).background(FlexColors.blue50, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        Canvas(Modifier.size(28.dp)) {
            // The arc is inset by half the stroke on each side so the stroke stays within the
            // canvas; with 28dp and a 2.5dp stroke the arc's bounds are 25.5dp square.
            val stroke = 2.5.dp.toPx()
            // Moving, the arc is a short 100° segment; when reduced it becomes a fixed 270° arc,
            // which still reads as in progress without motion.
            val sweep = if (reduced) 270f else 100f
            // drawArc measures 0° at three o'clock, so subtracting 90 starts the arc at twelve
            // o'clock; rotation then carries it clockwise from there.
            val start = (if (reduced) -90f else (rotation - 90f))
            drawArc(
                color = FlexColors.blue500,
                startAngle = start,
                sweepAngle = sweep,
                useCenter = false,
                topLeft = Offset(stroke / 2f, stroke / 2f),
                size = Size(size.width - stroke, size.height - stroke),
                style = Stroke(width = stroke, cap = StrokeCap.Round),
            )
        }
        Box(
            modifier =
                Modifier
                    .size(8.dp)
                    .graphicsLayer {
                        // Under reduced motion the dot stays at full size instead of following
                        // pulse.
                        val s = if (reduced) 1f else pulse
                        scaleX = s
                        scaleY = s
                    }
                    .background(FlexColors.blue500, CircleShape),
        )
    }
}
