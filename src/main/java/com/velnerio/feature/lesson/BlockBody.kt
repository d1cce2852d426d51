/*
 * Serializable record of a block's id, time span and optional reason; a missing reason decodes as
 * null.
 */
package com.velnerio.feature.lesson

import kotlinx.serialization.Serializable

@Serializable
data class BlockBody(
    val id: String,
    val startAt: Long,
    val endAt: Long,
    val reason: String? = null,
)
