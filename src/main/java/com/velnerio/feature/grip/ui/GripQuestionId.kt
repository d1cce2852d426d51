package com.velnerio.feature.grip.ui

/** Stable identity for each quiz step. */
enum class GripQuestionId { CLUB, HAND, SWEAT, FEEL, THICKNESS, EXTRAS, BUDGET }
