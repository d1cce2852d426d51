package com.velnerio.feature.migration

import kotlinx.serialization.Serializable

/**
 * Whether the server already holds data, and how much, per area. Every count defaults to 0.
 */
@Serializable
data class ServerHasData(
    val inventoryRecords: Long = 0,
    val stockRows: Long = 0,
    val contracts: Long = 0,
    val members: Long = 0,
) {
    /** True if the server already holds anything in any area. */
    val any: Boolean get() = inventoryRecords > 0 || stockRows > 0 || contracts > 0 || members > 0
}
