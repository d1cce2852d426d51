package com.velnerio.feature.assistant.server

/**
 * A failure returned by [AssistantApi].
 */
data class AssistantApiError(
    val code: String,
    val message: String,
    /** An optional machine-matchable reason, distinct from [code], e.g. [REASON_TIMEOUT]. */
    val reason: String? = null,
    val httpStatus: Int = 0,
    /** Seconds to wait before retrying, if given. */
    val retryAfterSeconds: Long? = null,
) {
    /**
     * OFFLINE, SIGNED_OUT and BAD_RESPONSE are code values, while REASON_TIMEOUT is a reason
     * value. httpStatus stays 0 unless one is given.
     */
    companion object {
        const val OFFLINE = "network"

        const val REASON_TIMEOUT = "timeout"

        const val SIGNED_OUT = "session_revoked"

        const val BAD_RESPONSE = "bad_response"

        /** Fixed user-facing message for an unreadable server response. */
        const val MESSAGE_BAD_RESPONSE =
            "서버의 답을 읽지 못했어요. 잠시 후 다시 시도해 주세요."
    }
}
