package com.velnerio.feature.assistant

import com.velnerio.core.ai.AiError
import com.velnerio.core.ai.ui.title
import com.velnerio.core.ai.ui.userMessage

/**
 * AiError → 어시스턴트 오류 단계.
 *  • 계정·키 문제는 AiAccount
 *  • 다시 시도하면 풀릴 수 있는 문제는 AiRetryable
 *  • 서버 거절은 전면 차단이면 ServerAi, 아니면 AiRetryable
 */
internal fun aiErrorPhase(error: AiError, question: String?): AssistantPhase.Error = when (error) {
    is AiError.NotLoggedIn ->
        AssistantPhase.Error(
            AssistantErrorKind.AiAccount,
            "AI 계정이 연결되지 않았어요",
            "말로 찾기는 Claude 또는 GPT API 키로 로그인하면 쓸 수 있어요.",
            question,
        )
    is AiError.InvalidKey ->
        AssistantPhase.Error(
            AssistantErrorKind.AiAccount,
            "${error.provider.displayName} API 키를 확인해 주세요",
            "키가 잘못됐거나 만료됐을 수 있어요. AI 계정에서 다시 로그인해 주세요.",
            question,
        )
    is AiError.InsufficientCredit ->
        AssistantPhase.Error(
            AssistantErrorKind.AiAccount,
            "${error.provider.displayName} API 사용량이 모두 소진됐어요",
            "크레딧을 충전하거나 다른 AI로 바꾼 뒤 다시 물어봐 주세요.",
            question,
        )
    is AiError.ModelUnavailable ->
        AssistantPhase.Error(
            AssistantErrorKind.AiAccount,
            "지금은 AI가 답할 수 없어요",
            "잠시 후 다시 물어봐 주세요. 계속되면 AI 계정에서 키를 확인해 주세요.",
            question,
        )
    is AiError.PermissionDenied ->
        AssistantPhase.Error(
            AssistantErrorKind.AiAccount, "이 API 키로는 사용할 수 없어요",
            "AI 계정에서 키 설정을 확인해 주세요.", question,
        )
    // 재시도형.
    is AiError.Network ->
        AssistantPhase.Error(
            AssistantErrorKind.AiRetryable,
            "인터넷 연결을 확인해 주세요",
            "Wi-Fi나 모바일 데이터를 확인한 뒤 다시 시도해 주세요.",
            question,
        )
    is AiError.Overloaded ->
        AssistantPhase.Error(
            AssistantErrorKind.AiRetryable,
            "${error.provider?.displayName ?: "AI"} 서버가 혼잡해요",
            "잠시 후 다시 시도해 주세요.",
            question,
        )
    is AiError.RateLimited ->
        AssistantPhase.Error(
            AssistantErrorKind.AiRetryable,
            "요청이 잠시 많아요",
            "잠시 후 다시 시도해 주세요.",
            question,
        )
    is AiError.BadResponse, is AiError.Refused, is AiError.Unknown, is AiError.ImageProblem ->
        AssistantPhase.Error(
            AssistantErrorKind.AiRetryable,
            "답을 정리하지 못했어요",
            "다시 시도하거나 조금 다르게 물어봐 주세요.",
            question,
        )
    // 서버 거절 — 문구는 AiError 쪽 title/userMessage 를 쓴다.
    is AiError.ServerRefused ->
        AssistantPhase.Error(
            if (error.reason.blocksAll) AssistantErrorKind.ServerAi else AssistantErrorKind.AiRetryable,
            error.title(),
            error.userMessage(),
            question,
        )
}
