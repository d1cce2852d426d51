/*
 * Holds one contract record in the shape kotlinx.serialization reads and writes; fields missing
 * from the input decode to their defaults of empty, false, zero or null.
 */
package com.velnerio.feature.contract.server

import kotlinx.serialization.Serializable

/**
 * Only id has no default, so input without it fails to decode; version starts at 1 while both
 * timestamps start at 0.
 */
@Serializable
data class WireContract(
    val id: String,
    val memberId: String? = null,
    val name: String = "",
    val phone: String = "",
    val joinRoutes: List<String> = emptyList(),
    val joinRouteOther: String? = null,
    val paymentMethods: List<String> = emptyList(),
    val paymentAmounts: Map<String, Long> = emptyMap(),
    val notes: String = "",
    val amount: Long? = null,
    val contractDate: String? = null,
    val photoId: String? = null,
    val aiModel: String? = null,
    val aiRead: Boolean? = null,
    val edited: Boolean = false,
    val needsCheck: List<String> = emptyList(),
    val rawAiJson: String? = null,
    val createdAt: Long = 0L,
    val updatedAt: Long = 0L,
    val createdByName: String? = null,
    val version: Long = 1L
)
