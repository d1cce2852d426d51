/*
 * A serializable type with the same fields as Measurement; when decoding, a missing note becomes
 * null.
 */
package com.velnerio.feature.care

import kotlinx.serialization.Serializable

@Serializable
data class MeasurementBody(
    val id: String,
    val itemId: String,
    val value: Double,
    val measuredOn: String,
    val note: String? = null,
)
