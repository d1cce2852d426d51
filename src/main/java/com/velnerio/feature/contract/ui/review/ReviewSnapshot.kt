package com.velnerio.feature.contract.ui.review

import com.velnerio.core.common.NormRect
import com.velnerio.feature.contract.data.ContractField
import com.velnerio.feature.contract.domain.ContractDraft
import com.velnerio.feature.contract.domain.MemberPrefill
import kotlinx.serialization.Serializable

/**
 * Сеанс проверки в сериализуемом виде: черновик документа, исходный черновик от ИИ, отметки полей
 * и сведения о распознавании.
 */
@Serializable
data class ReviewSnapshot(
    val draft: ContractDraft,
    val aiDraft: ContractDraft? = null,
    val needsCheck: Set<ContractField> = emptySet(),
    val hints: Map<ContractField, String> = emptyMap(),
    val regions: Map<ContractField, NormRect> = emptyMap(),
    val touched: Set<ContractField> = emptySet(),
    val aiProvider: String? = null,
    val aiModel: String? = null,
    val rawAiJson: String? = null,
    val looksLikeContract: Boolean = true,
    val notice: ReviewNotice? = null,
    val memberPrefill: MemberPrefill? = null,
)
