/*
 * Serializable answer of skill entries and an optional level, which is null when absent.
 */
package com.velnerio.feature.care

import kotlinx.serialization.Serializable

@Serializable
data class SkillsAnswer(
    val skills: List<SkillEntry> = emptyList(),
    val level: String? = null,
)
