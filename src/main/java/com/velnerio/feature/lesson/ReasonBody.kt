package com.velnerio.feature.lesson

import kotlinx.serialization.Serializable

/** Request body carrying a version and an optional `reason`. */
@Serializable
data class ReasonBody(
    val version: Long,
    val reason: String? = null,
)
