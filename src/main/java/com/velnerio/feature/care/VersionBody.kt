/*
 * Serializable body holding a single Long version value, encoded with kotlinx.serialization.
 */
package com.velnerio.feature.care

import kotlinx.serialization.Serializable

@Serializable
data class VersionBody(
    val version: Long,
)
