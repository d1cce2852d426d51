/*
 * Serializable value holding one record id and seven optional strings, each with a default so it
 * can be built with no arguments.
 */
package com.velnerio.feature.inventory

import kotlinx.serialization.Serializable

/**
 * selectRecordId defaults to -1L rather than null.
 */
@Serializable
data class InventoryHomeRoute(
    val selectRecordId: Long = -1L,
    val dateFrom: String? = null,
    val dateTo: String? = null,
    val query: String? = null,
    val category: String? = null,
    val view: String? = null,
    val month: String? = null,
    val day: String? = null
)
