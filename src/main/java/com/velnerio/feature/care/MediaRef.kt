/*
 * Serializable media reference by id; fields absent from input decode to the defaults shown.
 */
package com.velnerio.feature.care

import kotlinx.serialization.Serializable

@Serializable
data class MediaRef(
    val id: String,
    val kind: String = "image",
    val durationMs: Long? = null,
    val hasThumb: Boolean = false,
)
