/*
 * Three reasoning effort levels with their API strings.
 */
package com.velnerio.core.ai

/**
 * Шкала усилия рассуждения.
 */
enum class ToolChatEffort(val apiValue: String) {
    LOW("low"), MEDIUM("medium"), HIGH("high");

    companion object {
        /**
         * Trimmed, case-insensitive match; null or unknown input gives null.
         */
        fun fromApiValue(raw: String?): ToolChatEffort? =
            entries.firstOrNull { it.apiValue.equals(raw?.trim(), ignoreCase = true) }
    }
}
