package com.velnerio.feature.grip.ui

/** A single step of the wizard. */
data class GripQuestion(
    val id: GripQuestionId,
    val point: String,
    val title: String,
    val helper: String,
    val options: List<GripOption<*>>,
    val multiSelect: Boolean = false,
    val optional: Boolean = false,
    /**
     * Whether selecting an answer immediately moves to the next step. Defaults to
     * "single-select advances, multi-select doesn't".
     */
    val autoAdvance: Boolean = !multiSelect,
)
