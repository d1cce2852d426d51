/*
 * Renders the account section of the settings screen as Compose cards: a warning for a provider
 * whose credit is exhausted, a picker for the active AI provider, a picker for the analysis
 * quality tier, and a fixed privacy note. Every card reads state from its parameters and reports
 * taps through callbacks, so nothing here stores a selection; the caller must pass in updated
 * state for a change to appear. Both pickers build their rows with the private RadioRow, which
 * draws its mark with RadioCheck. The quality picker also puts a DepthMeter in each row's leading
 * slot.
 */
package com.velnerio.feature.settings.account

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Shield
import androidx.compose.material.icons.rounded.WarningAmber
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.velnerio.core.ai.AiAccountState
import com.velnerio.core.ai.AiProvider
import com.velnerio.core.ai.AnalysisQuality
import com.velnerio.core.ai.CreditStatus
import com.velnerio.core.ui.components.FlexGroupCard
import com.velnerio.core.ui.components.FlexGroupTitleStyle
import com.velnerio.core.ui.components.FlexPillButton
import com.velnerio.core.ui.components.FlexPillStyle
import com.velnerio.core.ui.components.IconBadge
import com.velnerio.core.ui.components.flexClickable
import com.velnerio.core.ui.theme.FlexColors
import com.velnerio.core.ui.theme.FlexMotion
import com.velnerio.core.ui.theme.FlexShapeTokens
import com.velnerio.core.ui.theme.FlexV3

/**
 * Warning for a provider whose credit ran out. Names where to top up, mentions
 * a non-exhausted alternative, and — when the exhausted provider is the active
 * one — offers an in-app switch to that alternative.
 */
@Composable
fun CreditWarningCard(
    provider: AiProvider,
    account: AiAccountState,
    checking: Boolean,
    onRecheck: () -> Unit,
    onSwitch: (AiProvider) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The provider returned by alternativeTo is dropped when its own credit is also EXHAUSTED.
    // Neither the text nor the switch button then points at an account that cannot analyze either.
    val alternative = account.alternativeTo(provider)
        ?.takeIf { account.of(it).credit != CreditStatus.EXHAUSTED }
    // The switch button is offered only when the exhausted provider is the active one. If the user
    // already analyzes with another provider, the alternative is still named in the text but no
    // button appears.
    val switchTarget = alternative?.takeIf { account.activeProvider == provider }

    FlexGroupCard(modifier = modifier) {
        Row(
            modifier = Modifier.padding(horizontal = FlexV3.cardPadding, vertical = 8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            IconBadge(
                icon = Icons.Rounded.WarningAmber,
                size = 40.dp,
                iconSize = 22.dp,
                containerColor = FlexColors.red50,
                contentColor = FlexColors.red500,
            )
            Spacer(Modifier.width(14.dp))
            Column(verticalArrangement = Arrangement.spacedBy(4.dp), modifier = Modifier.weight(1f)) {
                Text(
                    "${provider.displayName} 크레딧이 부족해요",
                    style = FlexV3.menuTitle.copy(fontWeight = FontWeight.Bold),
                    color = FlexColors.red600,
                )
                // With no usable alternative this is an empty string, so the body text ends after
                // the recheck instruction.
                val alternativeClause = alternative?.let { " 충전하기 전까지는 ${it.displayName}로 분석할 수 있어요." }.orEmpty()
                Text(
                    "${provider.vendor} 계정의 API 사용량(크레딧)이 모두 소진돼서 지금은 AI 분석을 할 수 없어요. " +
                        "${ProviderCopy.billingPlace(provider)}에서 충전한 뒤 '다시 확인'을 눌러 주세요.$alternativeClause",
                    style = MaterialTheme.typography.bodyMedium,
                    color = FlexColors.grey700,
                )
            }
        }
        // The start inset is the card padding plus the 40dp badge plus the 14dp spacer above. This
        // lines the buttons up with the text column, so a change to either size must be mirrored
        // here.
        Row(
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            modifier = Modifier.padding(start = FlexV3.cardPadding + 40.dp + 14.dp, end = FlexV3.cardPadding),
        ) {
            // While checking is true the label changes and enabled is false, so the recheck
            // callback is not offered again until the caller clears checking.
            FlexPillButton(
                text = if (checking) "확인 중…" else "다시 확인",
                onClick = onRecheck,
                style = FlexPillStyle.Solid,
                enabled = !checking,
            )
            switchTarget?.let {
                FlexPillButton(
                    text = "${it.displayName}로 바꾸기",
                    onClick = { onSwitch(it) },
                    style = FlexPillStyle.Grey,
                )
            }
        }
    }
}

/**
 * Which connected AI analyzes scans. The rows ARE the status display:
 * unconnected rows dim and route to login on tap, connected rows are pickable.
 */
@Composable
fun ActiveProviderCard(
    account: AiAccountState,
    onSelect: (AiProvider) -> Unit,
    onNeedsLogin: (AiProvider) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Logged-in providers, kept in AiProvider declaration order; this order decides the fallback
    // below.
    val connected = AiProvider.entries.filter { account.of(it).loggedIn }
    // A stored active provider counts only while it is logged in. Otherwise the first connected
    // provider is shown as selected, and with none connected nothing is checked. For example, if
    // the active provider is logged out and the only other connected one comes second in entry
    // order, that second one shows as selected. The fallback is for display only: onSelect is not
    // called for it.
    val selected = account.activeProvider?.takeIf { account.of(it).loggedIn } ?: connected.firstOrNull()

    FlexGroupCard(title = "분석에 사용할 AI", titleStyle = FlexGroupTitleStyle.Bold, modifier = modifier) {
        Column(Modifier.selectableGroup()) {
            AiProvider.entries.forEach { provider ->
                val providerAccount = account.of(provider)
                // Unconnected rows pass enabled = false, which only dims their text; they stay
                // tappable and route to onNeedsLogin instead of onSelect. Because selected is
                // always a logged-in provider or null, the "selected" subtitle can only land on a
                // connected row.
                RadioRow(
                    title = provider.displayName,
                    subtitle = when {
                        !providerAccount.loggedIn -> "로그인하면 고를 수 있어요"
                        provider == selected -> "스캔한 서류를 이 AI로 읽어요"
                        else -> "눌러서 이 AI로 바꿀 수 있어요"
                    },
                    selected = provider == selected,
                    onClick = { if (providerAccount.loggedIn) onSelect(provider) else onNeedsLogin(provider) },
                    enabled = providerAccount.loggedIn,
                    leading = {
                        ProviderMonogram(provider, size = FlexV3.menuIconContainer)
                    },
                )
            }
        }
    }
}

/**
 * Analysis accuracy selector. Each tier shows a depth meter that rises with
 * its position in [AnalysisQuality].
 */
@Composable
fun QualityCard(
    selected: AnalysisQuality,
    onSelect: (AnalysisQuality) -> Unit,
    modifier: Modifier = Modifier,
) {
    FlexGroupCard(title = "분석 정확도", titleStyle = FlexGroupTitleStyle.Bold, modifier = modifier) {
        Column(Modifier.selectableGroup()) {
            // Depth comes from declaration order, with level index + 1 out of entries.size. With
            // three tiers, the second shows 2 of 3 bars filled, so reordering the enum changes
            // each meter.
            AnalysisQuality.entries.forEachIndexed { index, tier ->
                RadioRow(
                    title = tier.label,
                    subtitle = tier.description,
                    selected = tier == selected,
                    onClick = { onSelect(tier) },
                    leading = {
                        DepthMeter(
                            level = index + 1,
                            max = AnalysisQuality.entries.size,
                            active = tier == selected,
                        )
                    },
                )
            }
        }
    }
}

/**
 * Shared radio-style row. The whole row is the click target with the RadioButton role, and
 * selected is exposed through semantics. Rows are at least 64dp tall, and the text column takes
 * the width left after the leading slot and the mark. enabled only picks the text colors and does
 * not block clicks.
 */
@Composable
private fun RadioRow(
    title: String,
    subtitle: String,
    selected: Boolean,
    onClick: () -> Unit,
    leading: @Composable () -> Unit,
    enabled: Boolean = true,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .flexClickable(onClick = onClick, role = Role.RadioButton, pressedScale = 0.98f, shape = FlexShapeTokens.rowPress)
            .semantics { this.selected = selected }
            .heightIn(min = 64.dp)
            .padding(horizontal = FlexV3.cardPadding, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        leading()
        Spacer(Modifier.width(16.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(
                title,
                style = FlexV3.menuTitle.copy(fontWeight = FontWeight.SemiBold),
                color = if (enabled) FlexColors.grey900 else FlexColors.grey500,
            )
            Spacer(Modifier.height(2.dp))
            Text(
                subtitle,
                style = MaterialTheme.typography.bodyMedium.copy(
                    fontSize = FlexV3.menuTrailing.fontSize,
                    lineHeight = FlexV3.menuTrailing.lineHeight,
                ),
                color = if (enabled) FlexColors.grey600 else FlexColors.grey400,
            )
        }
        Spacer(Modifier.width(12.dp))
        RadioCheck(selected = selected)
    }
}

/** Custom 24dp radio mark — filled + check on select, animated fill. */
@Composable
private fun RadioCheck(selected: Boolean, modifier: Modifier = Modifier) {
    // An unselected mark has a transparent fill, so only the grey ring shows. Fill and ring both
    // animate over 150ms toward blue when selected.
    val fill by animateColorAsState(
        targetValue = if (selected) FlexColors.blue500 else Color.Transparent,
        animationSpec = tween(150),
        label = "radioFill",
    )
    val ring by animateColorAsState(
        targetValue = if (selected) FlexColors.blue500 else FlexColors.grey300,
        animationSpec = tween(150),
        label = "radioRing",
    )
    // The background is drawn before the border, so the 2dp ring sits on top of the fill.
    Box(
        modifier = modifier
            .size(24.dp)
            .background(fill, CircleShape)
            .border(2.dp, ring, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        // The check pops in from 0.4 scale on the theme spring with a 150ms fade, and leaves
        // faster, scaling to 0.6 and fading over 100ms.
        AnimatedVisibility(
            visible = selected,
            enter = scaleIn(FlexMotion.popSpring(), initialScale = 0.4f) + fadeIn(tween(150)),
            exit = scaleOut(tween(100), targetScale = 0.6f) + fadeOut(tween(100)),
            label = "radioCheck",
        ) {
            // No content description, because RadioRow already reports the selected state through
            // semantics.
            Icon(Icons.Rounded.Check, contentDescription = null, tint = Color.White, modifier = Modifier.size(14.dp))
        }
    }
}

/** Ascending bars — depth of analysis. Active tier paints them blue. */
@Composable
private fun DepthMeter(level: Int, max: Int, active: Boolean) {
    // The active tier uses blue shades and every other tier uses greys, for filled bars, empty
    // bars and the background alike.
    val filled = if (active) FlexColors.blue500 else FlexColors.grey500
    val empty = if (active) FlexColors.blue200 else FlexColors.grey300
    // Screen readers get the level-of-max text from this Box instead of the bars.
    Box(
        modifier = Modifier
            .size(FlexV3.menuIconContainer)
            .background(if (active) FlexColors.blue50 else FlexColors.grey100, RoundedCornerShape(FlexV3.menuIconRadius))
            .semantics { contentDescription = "꼼꼼함 ${max}단계 중 ${level}단계" },
        contentAlignment = Alignment.Center,
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(2.dp), verticalAlignment = Alignment.Bottom) {
            // There is one bar per tier. Bar n is 4 + 4n dp tall and bottom-aligned, so with three
            // tiers the heights are 8, 12 and 16dp. Bars up to level use the filled color and the
            // rest use the empty one.
            repeat(max) { i ->
                val barIndex = i + 1
                Box(
                    modifier = Modifier
                        .width(4.dp)
                        .height((4 + barIndex * 4).dp)
                        .clip(RoundedCornerShape(2.dp))
                        .background(if (barIndex <= level) filled else empty),
                )
            }
        }
    }
}

/** Calm data-location note. Untinted — informational, not an error. */
@Composable
fun PrivacyCard(modifier: Modifier = Modifier) {
    // The card has no warning tint, only a blue shield icon beside the heading.
    FlexGroupCard(modifier = modifier) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    imageVector = Icons.Rounded.Shield,
                    contentDescription = null,
                    tint = FlexColors.blue500,
                    modifier = Modifier.size(20.dp),
                )
                Spacer(Modifier.width(8.dp))
                Text(
                    "내 데이터는 이렇게 보호돼요",
                    style = FlexV3.menuTitle.copy(fontWeight = FontWeight.SemiBold),
                )
            }
            // One Text per PrivacyLines entry, in list order and all in the same style.
            PrivacyLines.forEach { line ->
                Text(line, style = FlexV3.menuTrailing, color = FlexColors.grey700)
            }
        }
    }
}

/**
 * Fixed statements shown by PrivacyCard. The list is internal, so other code in the same module
 * can read it.
 */
internal val PrivacyLines = listOf(
    "API 키는 이 휴대폰 안에만 암호화(Android Keystore)해서 저장해요. AI 회사에 분석을 요청할 때 말고는 어디에도 보내지 않아요.",
    "스캔한 서류는 분석할 때만, 고른 AI(Anthropic 또는 OpenAI)로 전송돼요.",
    "원본 스캔 이미지와 기록은 이 휴대폰에만 보관돼요.",
    "API 사용 요금은 각 회사 계정에 직접 청구돼요.",
)
