package com.velnerio.feature.settings.account

import com.velnerio.core.ai.AiAccountState
import com.velnerio.core.ai.AiProvider

/** State of the AI account screen: the service's account state plus what the screen has open. */
data class AiAccountUiState(
    val account: AiAccountState,
    val expandedLogin: AiProvider? = null,
    val loginFeedback: Map<AiProvider, LoginFeedback> = emptyMap(),
    val busy: Map<AiProvider, ProviderOp> = emptyMap(),
    val confirmLogout: AiProvider? = null,
    val creditFailure: CreditCheckFailure? = null,
) {
    fun opOf(provider: AiProvider): ProviderOp? = busy[provider]
}
