@file:JvmName("AiAccountRowStatusKt")

package com.velnerio.feature.settings

import com.velnerio.core.ai.AiAccountState
import com.velnerio.core.ai.CreditStatus
import com.velnerio.core.ai.ProviderState

/**
 * AI 계정 설정 첫 줄용 한 줄 상태 문구.
 *
 * 상태 합성 규칙:
 *  - 아직 불러오지 않았으면 → null
 *  - 활성 프로바이더가 로그인돼 있으면 그것을 표시, 아니면 로그인된 아무 프로바이더 1개.
 *    둘 다 없으면 연결된 AI가 없다는 문구(강조).
 *  - keyInvalid → 키 확인 필요(강조)
 *  - 크레딧 소진(EXHAUSTED) → 크레딧 부족(강조)
 *  - 크레딧 정상(OK) → 사용 중 · 크레딧 정상
 *  - 그 밖의 크레딧 상태 → 사용 중
 */
fun aiAccountRowStatus(state: AiAccountState): AiAccountRowStatus? {
    if (!state.loaded) return null

    // An active provider that is not logged in yields null here, so the fallback below can still
    // pick the other one.
    val active = state.activeProvider?.let { state.of(it)?.takeIf { p -> p.loggedIn } }
    // When falling back, Claude is tried before OpenAI.
    val provider: ProviderState = active ?: listOf(state.claude, state.openAi).firstOrNull { it.loggedIn }
        ?: return AiAccountRowStatus("아직 연결된 AI가 없어요", needsAttention = true)

    val name = provider.provider.displayName
    // Branch order matters: an invalid key is reported even when credit is also exhausted.
    return when {
        provider.keyInvalid ->
            AiAccountRowStatus("$name 키 확인 필요", needsAttention = true)
        provider.credit == CreditStatus.EXHAUSTED ->
            AiAccountRowStatus("$name 크레딧 부족", needsAttention = true)
        provider.credit == CreditStatus.OK ->
            AiAccountRowStatus("$name 사용 중 · 크레딧 정상", needsAttention = false)
        else ->
            AiAccountRowStatus("$name 사용 중", needsAttention = false)
    }
}
