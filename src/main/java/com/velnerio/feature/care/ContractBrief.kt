package com.velnerio.feature.care

import kotlinx.serialization.Serializable

/** 契约精简视图。*/
@Serializable
public data class ContractBrief(
    val id: String,
    val contractDate: String? = null,
    val amount: Long? = null,
    val paymentMethods: List<String> = emptyList(),
    val paymentAmounts: Map<String, Long> = emptyMap(),
    val photoId: String? = null,
    val createdAt: Long = 0,
)
