package com.velnerio.feature.care

import com.velnerio.core.ui.components.FlexFailure

/** State of the skill and measure templates, along with their last saved versions. */
data class TemplatesState(
    val loading: Boolean = true,
    val failure: FlexFailure? = null,
    val skills: SkillTemplate = SkillTemplate(),
    val measures: MeasureTemplate = MeasureTemplate(),
    val savedSkills: SkillTemplate = SkillTemplate(),
    val savedMeasures: MeasureTemplate = MeasureTemplate(),
    val saving: Boolean = false,
) {
    /** At least one of the two templates differs from its saved version. */
    val dirty: Boolean get() = skills != savedSkills || measures != savedMeasures
}
