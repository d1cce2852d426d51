package com.velnerio.feature.contract.data

/**
 * needsCheck holds ContractField keys joined by commas; its empty default decodes to an empty set.
 */
data class ContractEntity(
    val id: Long = 0,
    val name: String,
    val phone: String,
    val joinRoutes: String,
    val joinRouteOther: String?,
    val paymentMethods: String,
    val notes: String,
    val amount: Long?,
    val contractDate: String?,
    val imagePath: String?,
    val aiProvider: String?,
    val aiModel: String?,
    val rawAiJson: String?,
    val edited: Boolean,
    val createdAt: Long,
    val updatedAt: Long,
    /** `ContractField` 키를 콤마로 이은 '확인 필요한 필드'. */
    val needsCheck: String = "",
    val paymentAmounts: String = "",
)
