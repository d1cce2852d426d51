/*
 * Serializable body that carries only a single Long version value.
 */
package com.velnerio.feature.lesson

import kotlinx.serialization.Serializable

@Serializable
data class VersionBody(val version: Long)
