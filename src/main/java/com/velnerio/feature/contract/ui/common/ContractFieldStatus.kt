package com.velnerio.feature.contract.ui.common

import com.velnerio.core.ui.components.FieldStatus
import com.velnerio.feature.contract.data.ContractField

/**
 * 계약 추출 필드가 "사용자 확인 필요"인지 판정합니다.
 * 확인이 필요한 필드면 힌트가 있을 때 힌트를 덧붙여 표시합니다.
 */
internal object ContractFieldStatus {

    fun of(
        field: ContractField,
        needsCheck: Set<ContractField>,
        hints: Map<ContractField, String>,
    ): FieldStatus {
        // A field outside needsCheck stays Normal even if a hint exists for it.
        if (field !in needsCheck) return FieldStatus.Normal
        val hint = hints[field]
        // With no hint the text is just "확인 필요"; a hint "x" gives "확인 필요 · x".
        val body = if (hint == null) "확인 필요" else "확인 필요 · $hint"
        return FieldStatus.Uncertain(body)
    }
}
