package com.velnerio.feature.settings.account

import com.velnerio.core.ai.AiProvider

/** Cleans pasted API keys and hints at keys of the wrong form. */
object ApiKeyFormat {
    private const val ANTHROPIC_PREFIX = "sk-ant-"
    private const val OPENAI_PREFIX = "sk-"

    /** Drops whitespace and invisible characters (zero-width spaces, BOM, controls). */
    fun sanitize(raw: String): String = raw.filterNot {
        it.isWhitespace() || it.isISOControl() || it == '\u200B' || it == '\u200C' || it == '\u200D' ||
            it == '\u2060' || it == '\uFEFF'
    }

    /** A hint when [input] does not look like a key of [provider]; null when it does or is empty. */
    fun hint(provider: AiProvider, input: String): String? {
        val key = sanitize(input)
        if (key.isEmpty()) return null
        return when (provider) {
            AiProvider.CLAUDE ->
                if (key.startsWith(ANTHROPIC_PREFIX)) null
                else "Anthropic 키는 보통 sk-ant-로 시작해요. 다른 회사의 키가 아닌지 확인해 주세요."
            AiProvider.OPENAI -> when {
                key.startsWith(ANTHROPIC_PREFIX) -> "Anthropic(Claude) 키 같아요. GPT에는 OpenAI 키를 넣어 주세요."
                key.startsWith(OPENAI_PREFIX) -> null
                else -> "OpenAI 키는 보통 sk-로 시작해요. 다른 회사의 키가 아닌지 확인해 주세요."
            }
        }
    }
}
