/*
 * Wraps a list of ProInfo entries; a missing items field decodes as empty.
 */
package com.velnerio.feature.lesson

import kotlinx.serialization.Serializable

@Serializable
data class ProsEnvelope(
    val items: List<ProInfo> = emptyList(),
)
