/*
 * Shows an AI analysis progress panel and provider status badges, built with Jetpack Compose.
 * AiAnalysisProgress takes the current step and compares enum ordinals to give every step a
 * status, which StepRow turns into a colored label and an indicator that StepIndicator swaps in
 * through AnimatedContent. One reduced flag, computed once from the reduced-motion setting or
 * inspection mode, is passed down to FloatingAiIcon, the headline transition and each step row. It
 * replaces their infinite motion and content transitions with static frames. The stateful badge
 * overload gets its text and status from providerBadgeContent and maps each status to a badge
 * style, elapsedText formats the counter, and SkeletonTable fills placeholder rows.
 */
package com.velnerio.core.ai.ui

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.velnerio.core.ai.AiProvider
import com.velnerio.core.ai.CreditStatus
import com.velnerio.core.ai.ProviderState
import com.velnerio.core.ui.components.BannerTone
import com.velnerio.core.ui.components.FlexBadge
import com.velnerio.core.ui.components.FlexIcons
import com.velnerio.core.ui.components.FlexImages
import com.velnerio.core.ui.components.Hairline
import com.velnerio.core.ui.components.Icon3D
import com.velnerio.core.ui.components.SkeletonBlock
import com.velnerio.core.ui.theme.FlexColors
import com.velnerio.core.ui.theme.FlexDimens
import com.velnerio.core.ui.theme.FlexMotion
import com.velnerio.core.ui.theme.FlexPreviews
import com.velnerio.core.ui.theme.FlexShapeTokens
import com.velnerio.core.ui.theme.FlexTheme
import com.velnerio.core.ui.theme.rememberReducedMotion
import com.velnerio.core.ui.theme.withTabularNumbers

// AI 분석 진행 화면과 공급자 뱃지.
//  - AiProviderBadge: 표시 전용 뱃지. 문구와 상태는 providerBadgeContent() 한 곳에서 정한다.
//  - AiAnalysisProgress: 떠다니는 AI 아이콘, 페이드로 바뀌는 헤드라인, 공급자 뱃지 + 경과 시간,
//    단계 목록(완료 ✓ / 진행 스피너 / 대기 테두리), 그리고 선택적으로 회색 스켈레톤 표.
// 모션 감소 설정이나 미리보기에서는 애니메이션을 끈다.

// 스켈레톤 값 막대의 너비 비율. 행마다 돌아가며 쓴다.
private val SkeletonValueFractions = listOf(0.55f, 0.80f, 0.45f, 0.65f, 0.50f, 0.70f, 0.90f)

/**
 * Plain badge that always uses the Info tone. The text defaults to the provider's display name,
 * and callers can override it, as AiAnalysisProgress does to add its suffix.
 */
@Composable
fun AiProviderBadge(
    provider: AiProvider,
    modifier: Modifier = Modifier,
    text: String = provider.displayName,
) {
    FlexBadge(
        text = text,
        modifier = modifier,
        tone = BannerTone.Info,
        icon = Icons.Rounded.AutoAwesome,
    )
}

/**
 * Badge driven by provider state. Ready calls the plain overload so a working provider looks the
 * same everywhere. Blocked switches to the Error tone, and LoggedOut sets explicit grey container
 * and content colors instead of a tone.
 */
@Composable
fun AiProviderBadge(
    state: ProviderState,
    modifier: Modifier = Modifier,
) {
    val content = providerBadgeContent(state)
    when (content.status) {
        BadgeStatus.Ready -> AiProviderBadge(state.provider, modifier, text = content.text)
        BadgeStatus.Blocked -> FlexBadge(
            text = content.text,
            modifier = modifier,
            tone = BannerTone.Error,
            icon = Icons.Rounded.AutoAwesome,
        )
        BadgeStatus.LoggedOut -> FlexBadge(
            text = content.text,
            modifier = modifier,
            icon = Icons.Rounded.AutoAwesome,
            containerColor = FlexColors.grey100,
            contentColor = FlexColors.grey600,
        )
    }
}

// 연결 → 키 → 사용량 순으로 보고, 처음 걸린 문제 하나만 뱃지에 낸다.
internal fun providerBadgeContent(state: ProviderState): ProviderBadgeContent = when {
    // Order decides which problem is shown. A state that is both logged out and has an invalid key
    // gets the LoggedOut text and status, and the key problem is not mentioned. Any credit value
    // other than EXHAUSTED falls through to Ready.
    !state.loggedIn -> ProviderBadgeContent("${state.provider.displayName} · 연결 안 됨", BadgeStatus.LoggedOut)
    state.keyInvalid -> ProviderBadgeContent("${state.provider.displayName} · 키 확인 필요", BadgeStatus.Blocked)
    state.credit == CreditStatus.EXHAUSTED ->
        ProviderBadgeContent("${state.provider.displayName} · 사용량 소진", BadgeStatus.Blocked)
    else -> ProviderBadgeContent(state.provider.displayName, BadgeStatus.Ready)
}

/**
 * A null message falls back to the default duration hint. An empty previewLabels list hides the
 * skeleton table. containerColor fills both the step panel and the skeleton so the two read as one
 * surface.
 */
@Composable
fun AiAnalysisProgress(
    step: AiAnalysisStep,
    modifier: Modifier = Modifier,
    provider: AiProvider? = null,
    elapsedSeconds: Long? = null,
    message: String? = null,
    previewLabels: List<String> = emptyList(),
    containerColor: Color = FlexColors.grey50,
) {
    // Inspection mode is true in IDE previews, so previews render the static frame rather than a
    // running animation.
    val reduced = rememberReducedMotion() || LocalInspectionMode.current
    Column(
        modifier = modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        FloatingAiIcon(reduced = reduced)
        Spacer(Modifier.height(20.dp))
        // The headline only transitions when step changes. The outgoing text fades over 0–150 ms
        // and the incoming text fades over 60–280 ms, so the two overlap only briefly.
        AnimatedContent(
            targetState = step,
            transitionSpec = {
                if (reduced) {
                    EnterTransition.None togetherWith ExitTransition.None
                } else {
                    fadeIn(tween(220, delayMillis = 60)) togetherWith
                        fadeOut(tween(150))
                }
            },
            label = "aiProgressHeadline",
        ) { targetStep ->
            Text(
                text = targetStep.headline,
                style = MaterialTheme.typography.titleLarge,
                color = FlexColors.grey900,
                textAlign = TextAlign.Center,
            )
        }
        Spacer(Modifier.height(6.dp))
        Text(
            text = message ?: "보통 20초에서 1분 정도 걸려요",
            style = MaterialTheme.typography.bodyMedium,
            color = FlexColors.grey600,
            textAlign = TextAlign.Center,
        )
        // 공급자도 경과 시간도 없으면 뱃지 줄과 그 위 간격을 통째로 생략한다.
        if (provider != null || elapsedSeconds != null) {
            Spacer(Modifier.height(12.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                if (provider != null) {
                    AiProviderBadge(provider, text = "${provider.displayName}로 분석")
                }
                // elapsedText returns null for zero or negative seconds, so an elapsedSeconds of 0
                // shows no counter even though this row is entered.
                val counterLabel = elapsedSeconds?.let(::elapsedText)
                if (counterLabel != null) {
                    // The gap is added only when a badge precedes the counter, so a lone counter
                    // starts flush with the row.
                    if (provider != null) Spacer(Modifier.width(8.dp))
                    Text(
                        text = counterLabel,
                        style = MaterialTheme.typography.labelLarge.withTabularNumbers(),
                        color = FlexColors.grey500,
                    )
                }
            }
        }
        Spacer(Modifier.height(24.dp))

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(containerColor, FlexShapeTokens.innerTile)
                .padding(horizontal = 20.dp, vertical = 18.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // Status depends on declaration order. If step has ordinal 2, entries 0 and 1 are
            // Done, entry 2 is Active and every later entry is Pending.
            AiAnalysisStep.entries.forEach { analysisStep ->
                StepRow(
                    step = analysisStep,
                    status = when {
                        analysisStep.ordinal < step.ordinal -> StepStatus.Done
                        analysisStep == step -> StepStatus.Active
                        else -> StepStatus.Pending
                    },
                    reduced = reduced,
                )
            }
        }
        if (previewLabels.isNotEmpty()) {
            Spacer(Modifier.height(16.dp))
            SkeletonTable(labels = previewLabels, containerColor = containerColor)
        }
    }
}

/**
 * Uses integer division and remainder. For example, 37 gives "37초", 120 gives "2분" because the
 * remainder is 0, and 125 gives "2분 5초".
 */
internal fun elapsedText(seconds: Long): String? = when {
    seconds <= 0L -> null
    seconds < 60L -> "${seconds}초"
    seconds % 60L == 0L -> "${seconds / 60}분"
    else -> "${seconds / 60}분 ${seconds % 60}초"
}

// 떠다니는 AI 아이콘: 5.dp 위아래로 1.8초 왕복, 뒤의 원은 같은 위상으로 크기·투명도가 바뀐다.
@Composable
private fun FloatingAiIcon(reduced: Boolean) {
    // The offset is converted to pixels because graphicsLayer's translationY is measured in
    // pixels, not dp.
    val offset = with(LocalDensity.current) { 5.dp.toPx() }
    // When reduced, phase is fixed at the midpoint 0.5. That gives zero vertical translation, a
    // circle scale of 0.95 and an alpha of 0.85.
    val phase = if (reduced) {
        0.5f
    } else {
        // Phase runs from 0 to 1 over 1800 ms and then back again because of RepeatMode.Reverse.
        // The circle and the icon both read this one value, so they stay in step.
        rememberInfiniteTransition(label = "aiIconFloat")
            .animateFloat(
                initialValue = 0f,
                targetValue = 1f,
                animationSpec = infiniteRepeatable(
                    tween(1800, easing = FlexMotion.standard),
                    repeatMode = RepeatMode.Reverse,
                ),
                label = "aiIconFloatPhase",
            ).value
    }
    // The 112 dp box leaves room around the 104 dp circle and the 76 dp icon as it moves up to 5
    // dp either way.
    Box(modifier = Modifier.size(112.dp), contentAlignment = Alignment.Center) {
        // 아이콘 뒤의 원 — 위상에 맞춰 살짝 숨쉰다.
        Box(
            modifier = Modifier
                .size(104.dp)
                .graphicsLayer {
                    // Scale ranges from 0.9 to 1.0 and alpha from 0.7 to 1.0 as phase goes from 0
                    // to 1.
                    val scale = 0.9f + 0.1f * phase
                    scaleX = scale
                    scaleY = scale
                    alpha = 0.7f + 0.3f * phase
                }
                .background(FlexColors.blue50, CircleShape),
        )
        // At phase 0 the icon sits one offset lower, because positive y points down. At 0.5 it is
        // centered, and at 1 it is one offset higher, so it rises while the circle grows.
        Icon3D(
            image = FlexImages.icon3dAi,
            modifier = Modifier.graphicsLayer { translationY = (0.5f - phase) * 2f * offset },
            size = 76.dp,
        )
    }
}

@Composable
private fun StepRow(step: AiAnalysisStep, status: StepStatus, reduced: Boolean) {
    // Each status maps to one text color. A status change eases between colors using
    // FlexMotion.stateTween.
    val textColor by animateColorAsState(
        targetValue = when (status) {
            StepStatus.Done -> FlexColors.grey600
            StepStatus.Active -> FlexColors.grey900
            StepStatus.Pending -> FlexColors.grey400
        },
        animationSpec = FlexMotion.stateTween(),
        label = "aiStepText",
    )
    // 행 전체를 "단계, 상태" 한 문장으로 읽히게 한다.
    val statusLabel = when (status) {
        StepStatus.Done -> "완료"
        StepStatus.Active -> "진행 중"
        StepStatus.Pending -> "대기 중"
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 28.dp)
            .clearAndSetSemantics {
                // clearAndSetSemantics drops the semantics of the indicator, the label and the
                // trailing done text. The row is announced only through this description, which
                // uses activeLabel while active to match the visible text.
                contentDescription = "${if (status == StepStatus.Active) {
                    step.activeLabel
                } else {
                    step.label
                }}, $statusLabel"
            },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Keyed on status, so a change fades out the old indicator while the new one fades in and
        // springs up from 60% scale.
        AnimatedContent(
            targetState = status,
            transitionSpec = {
                if (reduced) {
                    EnterTransition.None togetherWith ExitTransition.None
                } else {
                    (fadeIn(tween(150)) +
                        scaleIn(FlexMotion.popSpring(), initialScale = 0.6f)) togetherWith
                        fadeOut(tween(150))
                }
            },
            label = "aiStepIndicator",
        ) { current ->
            StepIndicator(current, reduced = reduced)
        }
        Spacer(Modifier.width(12.dp))
        // The active step gets its activeLabel and a larger title style. The weight makes the
        // label take the leftover width, which pushes the done text to the row's end.
        Text(
            text = if (status == StepStatus.Active) step.activeLabel else step.label,
            style = if (status == StepStatus.Active) {
                MaterialTheme.typography.titleMedium
            } else {
                MaterialTheme.typography.bodyLarge
            },
            color = textColor,
            modifier = Modifier.weight(1f),
        )
        // Only finished steps get the green trailing label.
        if (status == StepStatus.Done) {
            Text(text = "완료", style = MaterialTheme.typography.labelLarge, color = FlexColors.green600)
        }
    }
}

@Composable
private fun StepIndicator(status: StepStatus, reduced: Boolean) {
    // The fixed 24 dp box keeps labels aligned even though the indicators inside vary between 20
    // and 22 dp.
    Box(modifier = Modifier.size(24.dp), contentAlignment = Alignment.Center) {
        when (status) {
            StepStatus.Done -> Box(
                modifier = Modifier.size(22.dp).background(FlexColors.green500, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = FlexIcons.check,
                    contentDescription = null,
                    tint = FlexColors.white,
                    modifier = Modifier.size(14.dp),
                )
            }
            // With reduced motion, the continuously spinning indicator is replaced by a static
            // blue ring of similar size.
            StepStatus.Active -> if (reduced) {
                Box(
                    modifier = Modifier
                        .size(22.dp)
                        .border(3.dp, FlexColors.blue500, CircleShape),
                )
            } else {
                CircularProgressIndicator(
                    modifier = Modifier.size(20.dp),
                    color = FlexColors.blue500,
                    strokeWidth = 3.dp,
                    trackColor = FlexColors.blue50,
                    strokeCap = StrokeCap.Round,
                )
            }
            StepStatus.Pending -> Box(
                modifier = Modifier.size(20.dp).border(2.dp, FlexColors.grey300, CircleShape),
            )
        }
    }
}

// 결과 표 자리를 채우는 회색 스켈레톤 표.
@Composable
private fun SkeletonTable(labels: List<String>, containerColor: Color) {
    // Semantics are cleared so the placeholder labels and bars are not read one by one, and the
    // whole table is announced as one sentence.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(containerColor, FlexShapeTokens.innerTile)
            .padding(vertical = 6.dp)
            .clearAndSetSemantics { contentDescription = "결과를 준비하고 있어요" },
    ) {
        labels.forEachIndexed { index, label ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 52.dp)
                    .padding(horizontal = 20.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = label,
                    style = MaterialTheme.typography.bodyMedium,
                    color = FlexColors.grey500,
                    modifier = Modifier.width(FlexDimens.tableLabelWidth),
                    maxLines = 1,
                )
                Box(modifier = Modifier.weight(1f)) {
                    // The fraction is taken relative to the weighted box, so it applies to the
                    // width left after the fixed label column. Index modulo 7 cycles the widths,
                    // so the eighth row reuses 0.55.
                    SkeletonBlock(
                        modifier = Modifier.fillMaxWidth(SkeletonValueFractions[index % SkeletonValueFractions.size]),
                        height = 18.dp,
                        radius = 6.dp,
                    )
                }
            }
            // Hairlines are drawn only between rows, never after the last one.
            if (index < labels.lastIndex) {
                Hairline(Modifier, 20.dp, 20.dp)
            }
        }
    }
}

@FlexPreviews
@Composable
private fun AiAnalysisProgressPreview() = FlexTheme {
    // With 37 seconds elapsed the counter reads "37초". Organizing is active, and the steps declared
    // before it show as done.
    AiAnalysisProgress(
        step = AiAnalysisStep.Organizing,
        provider = AiProvider.CLAUDE,
        elapsedSeconds = 37L,
        previewLabels = listOf("제품번호", "외관", "하자 등급", "검수자", "사용 가능", "패킹"),
        modifier = Modifier.padding(24.dp),
    )
}

/**
 * Shows the default display-name text next to an overridden label for comparison.
 */
@FlexPreviews
@Composable
private fun AiProviderBadgePreview() = FlexTheme {
    Row(modifier = Modifier.padding(24.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        AiProviderBadge(AiProvider.CLAUDE)
        AiProviderBadge(AiProvider.OPENAI, text = "GPT로 분석")
    }
}
