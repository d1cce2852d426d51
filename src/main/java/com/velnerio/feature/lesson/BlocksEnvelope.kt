/*
 * Serializable wrapper around a list of LessonBlock items; an absent list decodes as empty.
 */
package com.velnerio.feature.lesson

import kotlinx.serialization.Serializable

@Serializable
data class BlocksEnvelope(val items: List<LessonBlock> = emptyList())
