package com.velnerio.feature.contract.domain

import com.velnerio.feature.contract.data.ContractField

/**
 * 파싱 → 초안 + 확인 유도 결과.
 *  - [draft]: 파싱으로 만든 초안.
 *  - [needsCheck]: "확인 필요"로 표시할 필드.
 *  - [filled]: 실제로 값이 채워진 필드.
 *  - [mismatched]: 기존 입력값과 다른 필드.
 */
data class PrefillResult(
    val draft: ContractDraft,
    val needsCheck: Set<ContractField>,
    val filled: Set<ContractField>,
    val mismatched: Set<ContractField>,
)
