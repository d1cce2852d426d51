/*
 * Holds one pro's details; only id is required, and missing fields decode to their defaults.
 */
package com.velnerio.feature.lesson

import kotlinx.serialization.Serializable

@Serializable
data class ProInfo(
    val id: String,
    val name: String = "",
    val memberCount: Int = 0,
    val accepting: Boolean = true,
)
