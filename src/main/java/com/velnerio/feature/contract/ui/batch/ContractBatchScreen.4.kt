package com.velnerio.feature.contract.ui.batch

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.velnerio.core.ai.AiAccountState
import com.velnerio.core.ai.AiProvider
import com.velnerio.core.ui.components.BannerTone
import com.velnerio.core.ui.components.FlexCard
import com.velnerio.core.ui.components.InfoBanner
import com.velnerio.core.ui.theme.FlexColors
import com.velnerio.core.ui.theme.FlexMotion
import com.velnerio.core.ui.theme.FlexShapeTokens
import com.velnerio.core.ui.theme.rememberReducedMotion
import com.velnerio.core.ui.theme.withTabularNumbers
import com.velnerio.feature.contract.domain.BatchFailureKind
import com.velnerio.feature.contract.domain.BatchProgress

// Two composables of the batch contract screen:
// the batch summary card that shows progress, and the blocking banner that
// reports batch failures and offers the next action.

@Composable
private fun BatchSummaryCard(state: BatchUiState, modifier: Modifier = Modifier) {
    val progress: BatchProgress = state.progress
    val reducedMotion = rememberReducedMotion()
    // The fraction is clamped to 0..1 before it reaches fillMaxWidth. Under reduced motion, snap
    // jumps straight to the target.
    val animatedFraction by animateFloatAsState(
        targetValue = progress.fraction.coerceIn(0f, 1f),
        animationSpec = if (reducedMotion) snap() else FlexMotion.stateTween(300),
        label = "batch-progress",
    )
    FlexCard(modifier = modifier.fillMaxWidth()) {
        Text(
            text = BatchRowText.summaryTitle(progress),
            color = FlexColors.grey900,
            style = MaterialTheme.typography.titleLarge,
        )
        Spacer(Modifier.height(6.dp))
        Text(
            text = BatchRowText.summaryDetail(progress),
            color = FlexColors.grey600,
            style = MaterialTheme.typography.bodyMedium.withTabularNumbers(),
        )
        Spacer(Modifier.height(14.dp))
        // Screen readers get the progress line, or a fixed completion label when the line is null.
        Box(
            Modifier
                .fillMaxWidth()
                .height(8.dp)
                .clip(FlexShapeTokens.pill)
                .background(FlexColors.grey100)
                .semantics { contentDescription = progress.line ?: "분석 완료" },
        ) {
            Box(
                Modifier
                    .fillMaxWidth(animatedFraction)
                    .height(8.dp)
                    .clip(FlexShapeTokens.pill)
                    .background(
                        when {
                            // A running batch stays blue even after failures; orange appears only
                            // once it stops with at least one failure.
                            progress.active -> FlexColors.blue500
                            progress.failed > 0 -> FlexColors.orange500
                            else -> FlexColors.green500
                        },
                    ),
            )
        }
    }
}

@Composable
private fun BlockingBanner(
    modifier: Modifier,
    kind: BatchFailureKind,
    title: String,
    failedProvider: String?,
    aiState: AiAccountState,
    onRetryAll: (String?) -> Unit,
    onOpenAiAccount: () -> Unit,
) {
    // A null or unrecognised provider name leaves failed null, so the alternative branch cannot
    // fire and the fallback banner is shown.
    val failed = failedProvider?.let { name -> AiProvider.entries.firstOrNull { it.name == name } }
    val alternative = failed?.let { aiState.usableAlternativeTo(it) }
    when {
        // 계정이 없어 실패했지만 이제 로그인된 AI 계정이 있는 경우
        kind == BatchFailureKind.NoAccount && aiState.anyLoggedIn -> {
            // Passing null retries without naming a provider; remember keyed on onRetryAll keeps
            // the action lambda stable across recompositions.
            val retryAll = remember(onRetryAll) { { onRetryAll(null) } }
            InfoBanner(
                message = "이제 가져온 계약서를 한 번에 읽을 수 있어요.",
                modifier = modifier,
                tone = BannerTone.Info,
                title = "AI 계정이 연결됐어요",
                actionLabel = "모두 분석",
                onAction = retryAll,
            )
        }
        // Keyed on alternative too, so the retry targets the provider the banner names.
        alternative != null -> InfoBanner(
            message = "${alternative.displayName}로 나머지를 읽거나, 직접 입력해서 저장할 수 있어요.",
            modifier = modifier,
            tone = BannerTone.Warning,
            title = title,
            actionLabel = "${alternative.displayName}로 다시 분석",
            onAction = remember(onRetryAll, alternative) { { onRetryAll(alternative.name) } },
        )
        else -> InfoBanner(
            message = when {
                // Server mode is checked first, so its message replaces the NoAccount one for
                // every failure kind.
                aiState.serverMode -> "관리자에게 말한 뒤 다시 분석하거나, 하나씩 눌러 직접 입력해 주세요."
                kind == BatchFailureKind.NoAccount ->
                    "AI 계정을 연결하면 한 번에 읽어 드려요. 연결하지 않아도 하나씩 눌러 직접 입력할 수 있어요."
                else -> "AI 계정을 확인한 뒤 다시 분석하거나, 하나씩 눌러 직접 입력해 주세요."
            },
            modifier = modifier,
            tone = if (kind == BatchFailureKind.NoAccount) BannerTone.Info else BannerTone.Error,
            title = title,
            actionLabel = if (aiState.serverMode) "AI 설정" else "AI 계정",
            onAction = onOpenAiAccount,
        )
    }
}
