/*
 * Maps server error codes to outcomes, each carrying a blocksAll flag and a temporary flag that
 * defaults to false. fromFlexCode returns null for unknown codes, so callers must handle a missing
 * reason.
 */
package com.velnerio.core.ai

/**
 * Исход запроса ИИ через сервер.
 */
enum class ServerAiReason(val blocksAll: Boolean, val temporary: Boolean = false) {
    LIMIT_REACHED(blocksAll = true),
    KEY_MISSING(blocksAll = true),
    KEY_INVALID(blocksAll = true),
    /**
     * No code in fromFlexCode yields this entry, so parsing never returns it.
     */
    SHOP_CREDIT(blocksAll = true),
    FORBIDDEN(blocksAll = true),
    POLICY(blocksAll = false),
    SESSION_ENDED(blocksAll = true),
    /**
     * Only this entry and the next two are temporary, and none of the three sets blocksAll.
     */
    UNAUTHORIZED(blocksAll = false, temporary = true),
    BUSY(blocksAll = false, temporary = true),
    UPSTREAM_UNREACHABLE(blocksAll = false, temporary = true),
    NOT_FOUND(blocksAll = true);

    companion object {
        /**
         * Trims and lowercases first, so " BUSY " gives BUSY; the code "session_revoked" maps to
         * SESSION_ENDED.
         */
        fun fromFlexCode(code: String?): ServerAiReason? = when (code?.trim()?.lowercase()) {
            "limit_reached" -> LIMIT_REACHED
            "ai_key_missing" -> KEY_MISSING
            "ai_key_invalid" -> KEY_INVALID
            "forbidden" -> FORBIDDEN
            "policy" -> POLICY
            "session_revoked" -> SESSION_ENDED
            "unauthorized" -> UNAUTHORIZED
            "busy" -> BUSY
            "upstream_unreachable" -> UPSTREAM_UNREACHABLE
            "not_found" -> NOT_FOUND
            else -> null
        }
    }
}
