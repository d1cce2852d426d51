package com.velnerio.core.ai.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ManageAccounts
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.SwapHoriz
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.velnerio.core.ai.AiAccountState
import com.velnerio.core.ai.AiError
import com.velnerio.core.ai.AiProvider
import com.velnerio.core.ai.AnalysisQuality
import com.velnerio.core.ai.CreditStatus
import com.velnerio.core.ai.ProviderState
import com.velnerio.core.ai.ServerAiReason
import com.velnerio.core.server.ServerMessages
import com.velnerio.core.ui.components.BannerTone
import com.velnerio.core.ui.components.FlexPrimaryButton
import com.velnerio.core.ui.components.FlexSecondaryButton
import com.velnerio.core.ui.components.FlexTextButton
import com.velnerio.core.ui.components.InfoBanner
import com.velnerio.core.ui.theme.FlexColors
import com.velnerio.core.ui.theme.FlexShapeTokens

// ── copy ──────────────────────────────────────────────────────────────────────

/** Short heading for an AI failure. */
fun title(error: AiError): String = when (error) {
    is AiError.Network -> "연결하지 못했어요"
    is AiError.Refused -> "AI가 답하지 않았어요"
    is AiError.BadResponse -> "AI 응답을 읽지 못했어요"
    is AiError.ImageProblem -> "사진을 보낼 수 없어요"
    is AiError.ServerRefused -> "지금은 AI를 쓸 수 없어요"
    is AiError.Unknown -> "문제가 생겼어요"
    is AiError.InvalidKey -> "API 키가 맞지 않아요"
    is AiError.InsufficientCredit -> "크레딧이 부족해요"
    is AiError.PermissionDenied -> "권한이 없어요"
    is AiError.RateLimited -> "잠시 쉬었다 해 주세요"
    is AiError.Overloaded -> "AI가 붐벼요"
    is AiError.ModelUnavailable -> "모델을 쓸 수 없어요"
    is AiError.NotLoggedIn -> "AI 계정이 필요해요"
}

/** One-paragraph explanation of an AI failure, ready for a dialog or a snackbar. */
fun userMessage(error: AiError): String = copyOf(error).let { copy ->
    listOfNotNull(copy.summary, copy.note).joinToString(" ")
}

@JvmName("titleOf")
fun AiError.title(): String = title(this)

@JvmName("userMessageOf")
fun AiError.userMessage(): String = userMessage(this)

/** Text for a server-side AI status reason (MyAiStatus.reason, flex codes). */
fun serverReasonText(reason: String?): String {
    val text = reason?.trim().orEmpty()
    return when (text) {
        "ai_key_missing" -> "가게에서 아직 AI를 설정하지 않았어요"
        "ai_key_invalid" -> "가게의 AI 설정을 확인하고 있어요"
        "limit_reached" -> "정해진 AI 사용 한도를 다 썼어요"
        "forbidden" -> "AI를 쓸 수 있는 권한이 아직 없어요"
        else -> if (text.any { it in '\uAC00'..'\uD7A3' }) text else "지금은 쓸 수 없어요"
    }
}

internal fun copyOf(error: AiError): AiErrorCopy {
    val vendor = error.provider?.vendor ?: "AI"
    return when (error) {
        is AiError.Network -> AiErrorCopy("인터넷 연결을 확인하고 다시 시도해 주세요.")
        is AiError.Refused -> AiErrorCopy(
            "AI가 이 사진의 분석을 거절했어요. 내용을 직접 입력해 주세요.",
            note = hangul(error.detail),
        )
        is AiError.BadResponse -> AiErrorCopy(hangul(error.detail) ?: "응답 형식이 맞지 않았어요. 다시 시도해 주세요.")
        is AiError.ImageProblem -> AiErrorCopy("사진을 다시 찍거나 다른 사진을 골라 주세요.")
        is AiError.ServerRefused -> AiErrorCopy(
            error.serverMessage?.takeIf { it.isNotBlank() } ?: serverReasonCopy(error.reason),
        )
        is AiError.Unknown -> AiErrorCopy(hangul(error.detail) ?: "잠시 후 다시 시도해 주세요.")
        is AiError.InvalidKey -> AiErrorCopy(
            "$vendor 키가 더 이상 맞지 않아요.",
            stepsTitle = "이렇게 해 보세요",
            steps = listOf("$vendor 콘솔에서 API 키를 다시 복사해요", "AI 계정에서 그 키로 다시 로그인해요"),
        )
        is AiError.InsufficientCredit -> AiErrorCopy(
            "$vendor 계정의 크레딧(잔액)이 부족해요.",
            stepsTitle = "이렇게 해 보세요",
            steps = listOf("$vendor 콘솔의 결제(Billing)에서 충전해요", "충전한 뒤 다시 분석해요"),
        )
        is AiError.PermissionDenied -> AiErrorCopy("이 API 키로는 이 기능을 쓸 수 없어요. $vendor 콘솔에서 키 권한을 확인해 주세요.")
        is AiError.RateLimited -> AiErrorCopy(
            "요청이 많아요. ${ServerMessages.waitText(error.retryAfterSeconds)} 뒤에 다시 시도해 주세요.",
        )
        is AiError.Overloaded -> AiErrorCopy("${error.provider.displayName} 서버가 지금 바빠요. 잠시 후 다시 시도해 주세요.")
        is AiError.ModelUnavailable -> AiErrorCopy(
            "고른 모델(${error.model.ifBlank { "알 수 없음" }})을 쓸 수 없어요. AI 계정에서 다른 모델을 골라 주세요.",
        )
        is AiError.NotLoggedIn -> AiErrorCopy("Claude 또는 GPT API 키로 로그인하면 AI가 내용을 읽어 줘요.")
    }
}

private fun serverReasonCopy(reason: ServerAiReason): String = when (reason) {
    ServerAiReason.LIMIT_REACHED -> "정해진 AI 사용 한도를 다 썼어요."
    ServerAiReason.KEY_MISSING -> "가게에서 아직 AI를 설정하지 않았어요."
    ServerAiReason.KEY_INVALID -> "가게의 AI 설정을 확인하고 있어요."
    ServerAiReason.SHOP_CREDIT -> "가게의 AI 크레딧이 부족해요. 관리자에게 알려 주세요."
    ServerAiReason.FORBIDDEN -> "AI를 쓸 수 있는 권한이 아직 없어요."
    ServerAiReason.POLICY -> "이 요청은 AI로 처리할 수 없어요."
    ServerAiReason.SESSION_ENDED -> "로그인이 끝났어요. 다시 로그인해 주세요."
    ServerAiReason.UNAUTHORIZED -> "로그인을 확인하지 못했어요. 잠시 후 다시 시도해 주세요."
    ServerAiReason.BUSY -> "AI가 잠시 바빠요. 잠시 후 다시 시도해 주세요."
    ServerAiReason.UPSTREAM_UNREACHABLE -> "AI 서버에 연결하지 못했어요. 잠시 후 다시 시도해 주세요."
    ServerAiReason.NOT_FOUND -> "요청한 AI 기능을 찾지 못했어요."
}

/** Technical details (class names, English SDK text) stay out of the copy. */
private fun hangul(text: String?): String? = text?.trim()?.takeIf { t -> t.any { it in '\uAC00'..'\uD7A3' } }

internal fun toneOf(error: AiError): ErrorTone = when (error) {
    is AiError.RateLimited, is AiError.Overloaded, is AiError.Network -> ErrorTone.Warning
    is AiError.NotLoggedIn -> ErrorTone.Info
    is AiError.ServerRefused -> if (error.reason.temporary) ErrorTone.Warning else ErrorTone.Error
    else -> ErrorTone.Error
}

/** Which actions a failure offers, in button order. */
internal fun dialogActions(error: AiError, hasAlternative: Boolean, canOpenAccount: Boolean): List<DialogAction> {
    val accountProblem = error is AiError.InvalidKey || error is AiError.InsufficientCredit ||
        error is AiError.PermissionDenied || error is AiError.ModelUnavailable || error is AiError.NotLoggedIn
    val retryable = !accountProblem && !(error is AiError.ServerRefused && !error.reason.temporary)
    return buildList {
        if (hasAlternative) add(DialogAction.Alternative)
        if (retryable) add(DialogAction.Retry)
        if (accountProblem && canOpenAccount) add(DialogAction.Account)
    }
}

// ── dialog ────────────────────────────────────────────────────────────────────

/**
 * Dialog for a failed AI call: what happened, what to do, and the offered actions (another
 * provider, retry, the AI account).
 */
@Composable
fun AiErrorDialog(
    error: AiError,
    onDismiss: () -> Unit,
    onRetry: () -> Unit,
    alternative: AiProvider? = null,
    onAlternative: (AiProvider) -> Unit = {},
    onOpenAccount: (() -> Unit)? = null,
) {
    val actions = dialogActions(error, alternative != null, onOpenAccount != null).map { action ->
        when (action) {
            DialogAction.Alternative -> ActionSpec(
                "${alternative!!.displayName}로 다시 분석", Icons.Rounded.SwapHoriz,
            ) { onAlternative(alternative) }
            DialogAction.Retry -> ActionSpec("다시 시도", Icons.Rounded.Refresh, onRetry)
            DialogAction.Account -> ActionSpec("AI 계정 열기", Icons.Rounded.ManageAccounts) { onOpenAccount?.invoke() }
        }
    }
    Dialog(onDismissRequest = onDismiss) {
        AiErrorDialogContent(error, actions, alternative, onDismiss)
    }
}

@Composable
internal fun AiErrorDialogContent(
    error: AiError,
    actions: List<ActionSpec>,
    alternative: AiProvider?,
    onDismiss: () -> Unit,
) {
    val copy = copyOf(error)
    val accent = when (toneOf(error)) {
        ErrorTone.Error -> FlexColors.red500
        ErrorTone.Warning -> FlexColors.orange500
        ErrorTone.Info -> FlexColors.blue500
    }
    Column(
        modifier = Modifier
            .widthIn(max = 400.dp)
            .fillMaxWidth()
            .background(FlexColors.white, FlexShapeTokens.dialog)
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(title(error), style = MaterialTheme.typography.titleLarge, color = accent)
        Text(copy.summary, style = MaterialTheme.typography.bodyMedium, color = FlexColors.grey700)
        if (copy.steps.isNotEmpty()) {
            copy.stepsTitle?.let { Text(it, style = MaterialTheme.typography.labelLarge, color = FlexColors.grey900) }
            copy.steps.forEachIndexed { i, step ->
                Text("${i + 1}. $step", style = MaterialTheme.typography.bodySmall, color = FlexColors.grey600)
            }
        }
        copy.note?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = FlexColors.grey500) }
        if (alternative != null && actions.none { it.label.startsWith(alternative.displayName) }) {
            Text("${alternative.displayName}로도 분석할 수 있어요.", style = MaterialTheme.typography.bodySmall, color = FlexColors.grey500)
        }
        Spacer(Modifier.height(8.dp))
        actions.forEachIndexed { i, action ->
            if (i == 0) {
                FlexPrimaryButton(text = action.label, onClick = action.onClick, icon = action.icon, modifier = Modifier.fillMaxWidth())
            } else {
                FlexSecondaryButton(text = action.label, onClick = action.onClick, icon = action.icon, modifier = Modifier.fillMaxWidth())
            }
        }
        FlexTextButton(text = "닫기", onClick = onDismiss, modifier = Modifier.fillMaxWidth())
    }
}

// ── status banner ─────────────────────────────────────────────────────────────

/** What the banner says for [state]; null when the AI account needs nothing. */
internal fun bannerFor(state: AiAccountState): AiBannerModel? {
    if (!state.loaded || state.serverMode) return null
    if (!state.anyLoggedIn) {
        return AiBannerModel(
            "none", BannerTone.Info, "AI 계정이 없어요",
            "API 키로 로그인하면 사진에서 내용을 자동으로 읽어요. 직접 입력해도 저장할 수 있어요.", "AI 계정 열기",
        )
    }
    val provider = state.activeProvider ?: return null
    val p = state.of(provider)
    return when {
        p.keyInvalid -> AiBannerModel(
            "invalid-$provider", BannerTone.Warning, "API 키를 다시 확인해 주세요",
            "${provider.vendor} 키가 더 이상 맞지 않아요.", "AI 계정 열기",
        )
        p.credit == CreditStatus.EXHAUSTED -> AiBannerModel(
            "credit-$provider", BannerTone.Warning, "크레딧이 부족해요",
            "${provider.vendor} 계정의 잔액을 충전해야 ${provider.displayName}로 분석할 수 있어요.", "AI 계정 열기",
        )
        else -> null
    }
}

/** Banner over an AI screen: no account, or the active provider's key or credit is not usable. */
@Composable
fun AiStatusBanner(state: AiAccountState, onOpenAccount: () -> Unit) {
    val model = bannerFor(state)
    // The last model stays on screen while the banner animates out.
    val last = remember { LastBanner() }
    if (model != null) last.value = model
    AnimatedVisibility(visible = model != null) {
        last.value?.let { shown ->
            InfoBanner(
                text = shown.text,
                tone = shown.tone,
                title = shown.title,
                actionText = shown.actionText,
                onAction = onOpenAccount,
            )
        }
    }
}

internal fun previewProvider(
    provider: AiProvider,
    loggedIn: Boolean,
    credit: CreditStatus = CreditStatus.OK,
): ProviderState = ProviderState(
    provider = provider,
    loggedIn = loggedIn,
    keyHint = if (loggedIn) "sk-…a1B2" else null,
    model = "",
    credit = if (loggedIn) credit else CreditStatus.UNKNOWN,
    creditCheckedAt = 0L,
)

internal fun previewState(claude: ProviderState, openai: ProviderState, active: AiProvider?): AiAccountState =
    AiAccountState(claude, openai, active, AnalysisQuality.DEFAULT, loaded = true)
