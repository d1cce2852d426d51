/*
 * Serializable pair of a Long version and a result string; both fields are required.
 */
package com.velnerio.feature.lesson

import kotlinx.serialization.Serializable

@Serializable
data class CompleteBody(
    val version: Long,
    val result: String,
)
