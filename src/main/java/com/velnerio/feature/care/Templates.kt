/*
 * Serializable pair of skill and measure templates; each field falls back to a freshly constructed
 * default template when left out.
 */
package com.velnerio.feature.care

import kotlinx.serialization.Serializable

@Serializable
data class Templates(
    val skills: SkillTemplate = SkillTemplate(),
    val measures: MeasureTemplate = MeasureTemplate(),
)
