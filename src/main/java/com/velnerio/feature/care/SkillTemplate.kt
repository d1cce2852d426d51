/*
 * Serializable template of level options, status options and skill items; absent lists decode as
 * empty.
 */
package com.velnerio.feature.care

import kotlinx.serialization.Serializable

@Serializable
data class SkillTemplate(
    val levels: List<LabeledId> = emptyList(),
    val statuses: List<LabeledId> = emptyList(),
    val items: List<SkillItem> = emptyList(),
)
