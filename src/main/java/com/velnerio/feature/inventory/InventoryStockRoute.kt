/*
 * Serializable holder of three optional strings, each null when omitted, so callers can pass none,
 * some or all.
 */
package com.velnerio.feature.inventory

import kotlinx.serialization.Serializable

@Serializable
data class InventoryStockRoute(
    val category: String? = null,
    val query: String? = null,
    val highlight: String? = null,
)
