/*
 * Draws the settings section for one AI provider. ProviderSection stacks a header, a progress bar
 * that appears while an operation runs and, once logged in, a credit table, an invalid-key banner
 * and three action buttons. One flag, idle, is true when op is null, and it gates every action in
 * the section, so no second operation can start while one is in progress. ProviderHeader uses
 * ProviderStatus.trailing to choose its right-hand slot: status text when that returns a model,
 * otherwise a login button. ProviderMonogram gives each provider a pastel tone, and LoggedInTable
 * shows the credit with its last check time relative to the caller's nowMillis.
 */
package com.velnerio.feature.settings.account

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.velnerio.core.ai.AiProvider
import com.velnerio.core.ai.ProviderState
import com.velnerio.core.ui.components.BannerTone
import com.velnerio.core.ui.components.FlexPillStyle
import com.velnerio.core.ui.components.FlexPillButton
import com.velnerio.core.ui.components.InfoBanner
import com.velnerio.core.ui.components.KeyValueRow
import com.velnerio.core.ui.components.KeyValueTable
import com.velnerio.core.ui.components.PastelTone
import com.velnerio.core.ui.theme.FlexColors
import com.velnerio.core.ui.theme.FlexV3
import com.velnerio.feature.settings.common.SettingsFormat
import com.velnerio.feature.settings.common.StatusDot
import com.velnerio.feature.settings.common.colors

/**
 * 프로바이더 한 곳의 범용 섹션 — 헤더, 진행 표시, 로그인 뒤의 크레딧 표·키 경고·동작 버튼.
 *
 * 단독 섹션이라 자체 마진·rounded 컨테이너는 없다. [modifier] 는 외곽에 그대로 붙는다.
 */
@Composable
fun ProviderSection(
    provider: AiProvider,
    state: ProviderState,
    isActive: Boolean,
    op: ProviderOp?,
    nowMillis: Long,
    onLogin: () -> Unit,
    onCheckCredit: () -> Unit,
    onLogout: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Computed once so the header login button, the banner action and all three pill buttons share
    // one gate; while op is non-null each is disabled or ignores the tap.
    val idle = op == null
    // Uses the same 220 ms as the progress bar's expand, so the section's height change stays in
    // step when the bar, banner or logged-in block appears or goes away.
    Column(modifier = modifier.animateContentSize(tween(220))) {
        ProviderHeader(provider, state, isActive, idle = idle, onLogin = onLogin)
        // 진행 중인 작업이 있을 때만 펼쳐지는 진행 표시.
        AnimatedVisibility(
            visible = op != null,
            enter = expandVertically(tween(220)) + fadeIn(tween(220)),
            exit = shrinkVertically(tween(220)) + fadeOut(tween(150)),
        ) {
            // No progress value is passed, so the bar is indeterminate and only signals that some
            // op is running.
            LinearProgressIndicator(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = FlexV3.cardPadding, end = FlexV3.cardPadding),
            )
        }
        // When logged out, only the header and progress bar render, and logging in goes through
        // the header's pill button.
        if (state.loggedIn) {
            LoggedInTable(state, nowMillis)
            if (state.keyInvalid) {
                // The banner action calls onLogin, like the "키 바꾸기" button, and only while no op is running.
                InfoBanner(
                    "${provider.vendor}에서 저장된 API 키를 받아주지 않았어요. 키가 삭제됐거나 만료됐을 수 있어요. 새 키로 바꿔 주세요.",
                    Modifier.padding(start = FlexV3.cardPadding, top = 4.dp, end = FlexV3.cardPadding, bottom = 4.dp),
                    BannerTone.Error,
                    "API 키를 다시 확인해 주세요",
                    actionText = "새 키 입력",
                    onAction = { if (idle) onLogin() },
                )
            }
            Row(
                modifier = Modifier.padding(start = FlexV3.cardPadding, end = FlexV3.cardPadding),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The busy label appears only for ProviderOp.CREDIT; during a logout the button
                // keeps its normal text but is still disabled through idle.
                FlexPillButton(
                    if (op == ProviderOp.CREDIT) "확인 중…" else "크레딧 확인",
                    onCheckCredit,
                    enabled = idle,
                )
                // Reuses onLogin, the same callback as the header button and the banner action, so
                // replacing a key goes through the login flow.
                FlexPillButton("키 바꾸기", onLogin, enabled = idle)
                // Shows its busy text only for ProviderOp.LOGOUT; other ops only disable it.
                FlexPillButton(
                    if (op == ProviderOp.LOGOUT) "로그아웃 중…" else "로그아웃",
                    onLogout,
                    enabled = idle,
                )
            }
        }
    }
}

/**
 * 헤더 — 모노그램 + 제목/본문(최대 2줄) + trailing.
 * trailing 은 상태 텍스트가 있으면 그것을, 없으면 로그인 버튼을 둔다.
 */
@Composable
private fun ProviderHeader(
    provider: AiProvider,
    state: ProviderState,
    isActive: Boolean,
    idle: Boolean,
    onLogin: () -> Unit,
) {
    // A null model means there is no status text, and the trailing slot then falls back to the
    // login button.
    val model = ProviderStatus.trailing(state, isActive)
    // The end inset is 12.dp rather than cardPadding only while logged out, which is when the
    // trailing slot holds the pill button instead of status text.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 72.dp)
            .padding(start = FlexV3.cardPadding, top = 8.dp, end = if (state.loggedIn) FlexV3.cardPadding else 12.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ProviderMonogram(provider)
        Spacer(Modifier.width(14.dp))
        // weight(1f) gives the text column all width left over after the monogram and trailing
        // slot, so long names or blurbs are cut to their line limits rather than pushing the
        // trailing item off.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                provider.displayName, style = FlexV3.menuTitle.copy(fontWeight = FontWeight.SemiBold),
                color = FlexColors.grey900, maxLines = 1,
            )
            Spacer(Modifier.height(2.dp))
            // 로그인 뒤엔 벤더와 가린 키, 그 전엔 소개 문구.
            Text(
                if (state.loggedIn) "${provider.vendor} · 키 ${ProviderStatus.maskedKey(state.keyHint)}"
                else ProviderCopy.blurb(provider),
                style = MaterialTheme.typography.bodyMedium.copy(
                    fontSize = FlexV3.menuTrailing.fontSize, lineHeight = FlexV3.menuTrailing.lineHeight),
                color = FlexColors.grey600, maxLines = 2, overflow = TextOverflow.Ellipsis,
            )
        }
        Spacer(Modifier.width(10.dp))
        // Status text takes its colour from the tone that ProviderStatus.trailing returns.
        if (model != null) {
            Text(
                model.text,
                style = FlexV3.menuTrailing.copy(fontWeight = FontWeight.SemiBold),
                color = colors(model.tone).content,
                maxLines = 1,
            )
        } else {
            // Disabled while any op runs, matching the other actions.
            FlexPillButton("로그인", onLogin, style = FlexPillStyle.Blue, enabled = idle)
        }
    }
}

/**
 * 프로바이더 톤의 둥근 사각 위에 모노그램 글자를 얹는다. 접근성 설명은 "이름 (벤더)" 한 줄.
 */
@Composable
fun ProviderMonogram(provider: AiProvider, modifier: Modifier = Modifier, size: Dp = 40.dp) {
    // There is no else branch, so this when must cover every AiProvider value, and a new provider
    // will not compile until it is given a tone here.
    val tone = when (provider) {
        AiProvider.CLAUDE -> PastelTone.Orange
        AiProvider.OPENAI -> PastelTone.Green
    }
    // The corner radius scales with size, so the default 40.dp gives 12.dp corners and a 20.dp
    // monogram gives 6.dp.
    Box(
        modifier = modifier
            .size(size)
            .background(tone.container, RoundedCornerShape(size * 0.3f))
            .semantics { contentDescription = "${provider.displayName} (${provider.vendor})" },
        contentAlignment = Alignment.Center,
    ) {
        Text(
            ProviderCopy.monogram(provider),
            color = tone.content,
            style = MaterialTheme.typography.titleLarge,
        )
    }
}

/** 로그인 상태의 크레딧 표 — 상태 점, 크레딧 라벨, 마지막 확인 시각. */
@Composable
private fun LoggedInTable(state: ProviderState, nowMillis: Long) {
    KeyValueTable {
        // One colour set drives both the dot and the credit label, so they always show the same
        // tone for the current credit.
        val colors = colors(ProviderStatus.creditTone(state.credit))
        KeyValueRow("크레딧", labelWidth = 72.dp) {
            StatusDot(colors.dot)
            Spacer(Modifier.width(8.dp))
            Text(
                ProviderCopy.creditLabel(state.credit),
                color = colors.content,
                style = MaterialTheme.typography.titleMedium,
            )
            // A timestamp of 0 or less is treated as never checked, and the relative-time suffix
            // is left out.
            if (state.creditCheckedAt > 0L) {
                // weight(1f, fill = false) lets the suffix shrink and end in an ellipsis on a
                // narrow row without squeezing the dot and label, while keeping its natural width
                // when there is room.
                Text(
                    " · ${SettingsFormat.relative(state.creditCheckedAt, nowMillis)} 확인",
                    modifier = Modifier.weight(1f, fill = false),
                    color = FlexColors.grey500,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}
