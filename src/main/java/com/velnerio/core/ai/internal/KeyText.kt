package com.velnerio.core.ai.internal

import com.velnerio.core.ai.AiProvider
import java.security.MessageDigest

/** API key text: cleaning a pasted key, spotting the other vendor's key, a display hint, a hash. */
internal object KeyText {
    /** Drops whitespace and invisible characters a copy-paste brings along. */
    fun sanitize(raw: String): String =
        raw.filter { !it.isWhitespace() && it != '\u200B' && it != '\uFEFF' && !it.isISOControl() }

    /** A key that carries the other vendor's prefix (Anthropic `sk-ant-`, OpenAI other `sk-`). */
    fun belongsToOtherProvider(provider: AiProvider, key: String): Boolean = when (provider) {
        AiProvider.CLAUDE -> key.startsWith(OPENAI_PREFIX) && !key.startsWith(ANTHROPIC_PREFIX)
        AiProvider.OPENAI -> key.startsWith(ANTHROPIC_PREFIX)
    }

    /** Masked hint such as "sk-…a1B2"; the key itself is never kept in plain text. */
    fun hint(key: String): String = key.take(3) + "…" + key.takeLast(4)

    /** Stable SHA-256 hex of the key, for map keys. */
    fun fingerprint(key: String): String =
        MessageDigest.getInstance("SHA-256").digest(key.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }

    private const val ANTHROPIC_PREFIX = "sk-ant-"
    private const val OPENAI_PREFIX = "sk-"
}
