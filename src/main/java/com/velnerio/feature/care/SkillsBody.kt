/*
 * Serializable holder pairing a list of skill changes with an optional level, which defaults to
 * null when omitted.
 */
package com.velnerio.feature.care

import kotlinx.serialization.Serializable

@Serializable
internal data class SkillsBody(
    val items: List<SkillChange>,
    val level: String? = null,
)
