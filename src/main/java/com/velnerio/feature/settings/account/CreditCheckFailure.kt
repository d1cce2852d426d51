package com.velnerio.feature.settings.account

import com.velnerio.core.ai.AiError
import com.velnerio.core.ai.AiProvider

/** 공급사별 크레딧 확인 실패 */
data class CreditCheckFailure(val provider: AiProvider, val error: AiError)
