package com.velnerio.feature.contract.data

/**
 * Unlike ContractEntity.imagePath, imagePath here is never null.
 */
data class ContractImageRef(
    val id: Long,
    val imagePath: String,
)
