/*
 * Serializable value with one optional string, null by default.
 */
package com.velnerio.feature.inventory

import kotlinx.serialization.Serializable

@Serializable
data class InventoryScanRoute(
    val source: String? = null
)
