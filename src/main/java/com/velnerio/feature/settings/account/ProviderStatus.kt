package com.velnerio.feature.settings.account

import com.velnerio.core.ai.CreditStatus
import com.velnerio.core.ai.ProviderState
import com.velnerio.feature.settings.common.StatusPillModel
import com.velnerio.feature.settings.common.StatusTone

/** Status text of a provider row. */
internal object ProviderStatus {
    /** Trailing status of the header; null while logged out, where the login button goes. */
    fun trailing(state: ProviderState, isActive: Boolean): StatusPillModel? = when {
        !state.loggedIn -> null
        state.keyInvalid -> StatusPillModel("키 확인 필요", StatusTone.Negative)
        state.credit == CreditStatus.EXHAUSTED -> StatusPillModel("크레딧 부족", StatusTone.Warning)
        isActive -> StatusPillModel("사용 중", StatusTone.Positive)
        else -> StatusPillModel("연결됨", StatusTone.Info)
    }

    /** The stored key's hint (already masked by the service), or dots when there is none. */
    fun maskedKey(keyHint: String?): String = keyHint?.takeIf { it.isNotBlank() } ?: "••••"

    fun creditTone(credit: CreditStatus): StatusTone = when (credit) {
        CreditStatus.OK -> StatusTone.Positive
        CreditStatus.EXHAUSTED -> StatusTone.Negative
        CreditStatus.UNKNOWN -> StatusTone.Neutral
    }
}
