/*
 * Holds one contract as a value that kotlinx.serialization can encode and decode.
 */
package com.velnerio.feature.me

import kotlinx.serialization.Serializable

/**
 * Every property except id has a default, so input that lacks those keys still decodes.
 */
@Serializable
data class MyContract(
    val id: String,
    val contractDate: String? = null,
    val amount: Long? = null,
    val paymentMethods: List<String> = emptyList(),
    val paymentAmounts: Map<String, Long> = emptyMap(),
    val joinRoutes: List<String> = emptyList(),
    val photoId: String? = null,
    val createdAt: Long = 0L
)
