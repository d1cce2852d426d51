package com.velnerio.feature.contract.domain

import com.velnerio.core.common.NormRect
import com.velnerio.feature.contract.data.ContractField

/**
 * The empty-map defaults let a result carry no per-field line ids or regions.
 */
data class ContractAiResult(
    val draft: ContractDraft,
    val needsCheck: Set<ContractField>,
    val hints: Map<ContractField, String>,
    val looksLikeContract: Boolean,
    /**
     * 필드별로 AI가 값의 근거로 삼은 OCR 줄 id 목록(값마다 여러 줄 허용).
     */
    val lineIds: Map<ContractField, List<String>> = emptyMap(),
    /**
     * 필드별 페이지 비율 영역.
     */
    val regions: Map<ContractField, NormRect> = emptyMap(),
)
