package com.velnerio.feature.account.admin

import kotlinx.serialization.Serializable

/** Корзина склада. */
@Serializable
data class TrashInventory(
    val id: String,
    val date: String? = null,
    val category: String = "",
    val totalAmount: Long? = null,
    val itemsText: String? = null,
)
