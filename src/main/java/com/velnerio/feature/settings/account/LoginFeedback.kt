/*
 * Result of a login key check: failure carrying an error, or an empty key.
 */
package com.velnerio.feature.settings.account

import com.velnerio.core.ai.AiError

/**
 * 로그인 키 확인 결과
 */
sealed interface LoginFeedback {
    data class Failed(val error: AiError) : LoginFeedback
    data object EmptyKey : LoginFeedback
}
