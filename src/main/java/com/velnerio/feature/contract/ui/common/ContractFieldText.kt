package com.velnerio.feature.contract.ui.common

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.TextStyle
import com.velnerio.core.common.KoreanFormat
import com.velnerio.core.ui.theme.withTabularNumbers
import com.velnerio.feature.contract.data.ContractField
import com.velnerio.feature.contract.data.ContractRecord
import com.velnerio.feature.contract.domain.ContractDraft
import com.velnerio.feature.contract.domain.PhoneInput

/**
 * 계약 필드 카드가 표시할 **값 문자열**과 **타이포**를 한 곳에서 결정합니다.
 */
internal object ContractFieldText {

    /**
     * [field]의 현재 표시 문자열입니다.
     * 금액·날짜는 확정 가능한 값이 있을 때만 채우고, 그렇지 않으면 null이다.
     */
    fun value(draft: ContractDraft, field: ContractField): String? = when (field) {
        // Name and notes are trimmed, so whitespace-only input shows as an empty string, not null.
        ContractField.NAME -> draft.name.trim()
        ContractField.PHONE -> PhoneInput.display(draft.phoneDigits)
        ContractField.JOIN_ROUTES ->
            ContractRecord.joinRoutesText(draft.joinRoutes, draft.joinRouteOther)
        ContractField.PAYMENT_METHODS ->
            draft.paymentMethods.sortedBy { it.ordinal }.joinToString(", ") { it.label }
        // A null amount or an unparsable date yields null rather than a placeholder string.
        ContractField.AMOUNT -> draft.amount?.let { KoreanFormat.won(it) }
        ContractField.CONTRACT_DATE -> draft.parsedContractDate()?.let { KoreanFormat.dateLong(it) }
        ContractField.NOTES -> draft.notes.trim()
    }

    /** 여러 줄로 보이는 필드(메모·가입 경로)입니다. */
    fun multiline(field: ContractField): Boolean =
        field == ContractField.NOTES || field == ContractField.JOIN_ROUTES

    /**
     * 값에 적용할 타이포그래피입니다. 숫자 열 정렬이 필요한 전화·금액·날짜는
     * 숫자 폭을 맞춘(tabular nums) titleMedium을, 나머지는 titleMedium 그대로 씁니다.
     */
    @Composable
    fun style(field: ContractField): TextStyle = when (field) {
        // Only phone, amount and date get tabular digits, so their numbers line up across cards.
        ContractField.PHONE, ContractField.AMOUNT, ContractField.CONTRACT_DATE ->
            MaterialTheme.typography.titleMedium.withTabularNumbers()
        else -> MaterialTheme.typography.titleMedium
    }
}
