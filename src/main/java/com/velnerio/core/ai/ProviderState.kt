/*
 * Holds one provider's login state, key hint, model, credit status and key-invalid flag.
 */
package com.velnerio.core.ai

data class ProviderState(
    val provider: AiProvider,
    val loggedIn: Boolean,
    val keyHint: String?,
    val model: String,
    val credit: CreditStatus,
    val creditCheckedAt: Long,
    val keyInvalid: Boolean = false
)
