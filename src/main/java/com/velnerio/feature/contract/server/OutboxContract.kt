package com.velnerio.feature.contract.server

import kotlinx.serialization.Serializable

/**
 * 발송 큐 row.
 */
@Serializable
data class OutboxContract(
    val userId: String,
    val wire: WireContract,
    val localImagePath: String? = null,
    val scanId: String? = null,
    val photoUploaded: Boolean = false,
    val failMessage: String? = null,
)
