package com.velnerio.feature.settings.account

import com.velnerio.core.ai.AiProvider
import com.velnerio.core.ai.CreditStatus

/** Per-provider copy of the AI account screen and the key sheet. */
internal object ProviderCopy {
    fun consoleName(p: AiProvider): String = when (p) {
        AiProvider.CLAUDE -> "Anthropic Console"
        AiProvider.OPENAI -> "OpenAI Platform"
    }

    fun monogram(p: AiProvider): String = when (p) {
        AiProvider.CLAUDE -> "C"
        AiProvider.OPENAI -> "G"
    }

    fun blurb(p: AiProvider): String = "${p.vendor} API 키로 연결해 서류를 읽어요"

    fun billingPlace(p: AiProvider): String = "${consoleName(p)}의 Billing 메뉴"

    fun keyPlaceholder(p: AiProvider): String = when (p) {
        AiProvider.CLAUDE -> "sk-ant-…"
        AiProvider.OPENAI -> "sk-…"
    }

    fun creditLabel(credit: CreditStatus): String = when (credit) {
        CreditStatus.OK -> "정상"
        CreditStatus.EXHAUSTED -> "부족"
        CreditStatus.UNKNOWN -> "확인 전"
    }

    fun keySteps(p: AiProvider): List<String> = listOf(
        "${consoleName(p)}에 ${p.vendor} 계정으로 로그인해요.",
        "API Keys 메뉴에서 새 키를 만들어요.",
        "만든 키를 복사한 뒤 여기서 붙여넣기를 눌러요.",
    )

    fun keyFootnote(p: AiProvider): String =
        "API 사용 요금은 ${p.vendor} 계정에 직접 청구돼요. 크레딧은 ${billingPlace(p)}에서 충전해요."
}
