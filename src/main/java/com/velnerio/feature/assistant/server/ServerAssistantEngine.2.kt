package com.velnerio.feature.assistant.server

import com.velnerio.feature.assistant.AssistantErrorKind
import com.velnerio.feature.assistant.AssistantPhase

/**
 * A timeout is a network failure with reason "timeout"; every other network failure takes the
 * connection branch.
 */
internal val AssistantApiError.isTimeout: Boolean
    get() = code == "network" && reason == "timeout"

/** Whether the same request may be sent again unchanged. */
internal val AssistantApiError.retryable: Boolean
    get() = httpStatus >= 500 ||
        code in setOf("network", "bad_response", "internal", "upstream", "unknown", "unauthorized") ||
        reason == "busy"

internal fun serverErrorPhase(error: AssistantApiError, question: String?, mode: String): AssistantPhase.Error {
    // The server's own message is shown when present; the hint only fills in
    // when the trimmed message is empty.
    val message = error.message.trim()
    // Branches are tried top to bottom. The timeout branch must stay above the plain network
    // branch, and reason checks win over code checks, so a "busy" reason with an "upstream" code
    // reads as busy. Codes matching nothing, such as "unknown" or "bad_response", get the generic
    // retryable message.
    return when {
        // The request may already have gone through, so the user is told to check first.
        error.isTimeout -> AssistantPhase.Error(
            kind = AssistantErrorKind.AiRetryable,
            title = "답을 받지 못했어요",
            rawMessage = "이미 처리됐을 수 있어요. 결과를 확인한 뒤 필요하면 다시 말해 주세요.",
            question = question,
        )

        error.code == "network" -> AssistantPhase.Error(
            kind = AssistantErrorKind.AiRetryable,
            title = "인터넷 연결을 확인해 주세요",
            rawMessage = message.ifEmpty { "Wi-Fi나 모바일 데이터를 확인한 뒤 다시 시도해 주세요." },
            question = question,
        )

        // A spent limit is a stop, not a retry, unlike the busy case below.
        error.reason == "limit_reached" -> AssistantPhase.Error(
            kind = AssistantErrorKind.ServerStop,
            title = "AI 사용 한도를 다 썼어요",
            rawMessage = message.ifEmpty { "오늘 AI 사용 한도를 다 썼어요. 내일 다시 써 주세요." },
            question = question,
        )

        error.reason == "busy" -> AssistantPhase.Error(
            kind = AssistantErrorKind.AiRetryable,
            title = "요청이 잠시 많아요",
            rawMessage = message.ifEmpty { "잠시 후 다시 시도해 주세요." },
            question = question,
        )

        error.reason == "ai_key_missing" || error.reason == "ai_key_invalid" -> AssistantPhase.Error(
            // Only the admin mode gets the AI-settings kind; every other mode gets a stop.
            kind = if (mode == "admin") AssistantErrorKind.ServerAi
            else AssistantErrorKind.ServerStop,
            title = "지금은 AI 비서를 쓸 수 없어요",
            rawMessage = message.ifEmpty { "가게의 AI 설정이 아직 끝나지 않았어요. 가게에 말씀해 주세요." },
            question = question,
        )

        error.reason == "turn_expired" -> AssistantPhase.Error(
            kind = AssistantErrorKind.AiRetryable,
            title = "시간이 지나서 멈췄어요",
            rawMessage = message.ifEmpty { "다시 말해 주세요." },
            question = question,
        )

        // This uses the same fallback text as an expired turn; only the title tells them apart.
        error.reason == "turn_out_of_step" -> AssistantPhase.Error(
            kind = AssistantErrorKind.AiRetryable,
            title = "질문이 중간에 끊겼어요",
            rawMessage = message.ifEmpty { "다시 말해 주세요." },
            question = question,
        )

        error.code == "upstream" -> AssistantPhase.Error(
            kind = AssistantErrorKind.AiRetryable,
            title = "AI가 잠시 바빠요",
            rawMessage = message.ifEmpty { "잠시 후 다시 시도해 주세요." },
            question = question,
        )

        // This has the same wording as the busy reason, but is matched by code.
        error.code == "too_many_attempts" -> AssistantPhase.Error(
            kind = AssistantErrorKind.AiRetryable,
            title = "요청이 잠시 많아요",
            rawMessage = message.ifEmpty { "잠시 후 다시 시도해 주세요." },
            question = question,
        )

        error.code == "forbidden" -> AssistantPhase.Error(
            kind = AssistantErrorKind.ServerStop,
            title = "AI 비서를 쓸 수 없어요",
            rawMessage = message.ifEmpty { "이 기능을 쓸 권한이 없어요." },
            question = question,
        )

        // Also reached when the client has no sign-in, since toAssistantError maps that error to
        // this code.
        error.code == "session_revoked" -> AssistantPhase.Error(
            kind = AssistantErrorKind.ServerStop,
            title = "다시 로그인해 주세요",
            rawMessage = message.ifEmpty { "로그인이 끝났어요. 다시 로그인해 주세요." },
            question = question,
        )

        else -> AssistantPhase.Error(
            kind = AssistantErrorKind.AiRetryable,
            title = "답을 정리하지 못했어요",
            rawMessage = message.ifEmpty { "다시 시도하거나 조금 다르게 물어봐 주세요." },
            question = question,
        )
    }
}
