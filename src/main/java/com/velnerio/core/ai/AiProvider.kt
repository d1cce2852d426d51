package com.velnerio.core.ai

/**
 * AI 공급사.
 *
 * @property displayName UI 표시명.
 * @property vendor 공급사 회사명.
 */
enum class AiProvider(val displayName: String, val vendor: String) {
    /**
     * displayName is the model name shown in the UI; vendor is the company.
     */
    CLAUDE("Claude", "Anthropic"),
    OPENAI("GPT", "OpenAI");
}
