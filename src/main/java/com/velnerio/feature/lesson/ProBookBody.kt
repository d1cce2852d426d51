/*
 * Serializable body holding an id, a start time and a member id.
 */
package com.velnerio.feature.lesson

import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization encodes each property under its own name.
 */
@Serializable
data class ProBookBody(
    val id: String,
    val startAt: Long,
    val memberId: String,
)
