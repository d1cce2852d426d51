package com.velnerio.feature.migration

import kotlinx.serialization.Serializable

/**
 * The items on the server that the exported file doesn't contain: a [count] and a list of [rows].
 * [rows] can be empty or shorter than [count].
 */
@Serializable
data class ServerOnly(
    val count: Int = 0,
    val rows: List<ServerOnlyRow> = emptyList(),
) {
    /** The number of server-only items to show: the larger of [count] and the number of [rows]. */
    val total: Int get() = maxOf(count, rows.size)
}
