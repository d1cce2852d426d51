/*
 * Serializable pair of pro id and name; both must be present to decode.
 */
package com.velnerio.feature.lesson

import kotlinx.serialization.Serializable

@Serializable
data class ProScheduleRoute(
    val proId: String,
    val proName: String,
)
