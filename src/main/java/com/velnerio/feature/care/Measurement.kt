/*
 * A serializable record of one numeric value taken for an item, with an optional note.
 */
package com.velnerio.feature.care

import kotlinx.serialization.Serializable

@Serializable
data class Measurement(
    val id: String,
    val itemId: String,
    val value: Double,
    val measuredOn: String,
    val note: String? = null,
)
