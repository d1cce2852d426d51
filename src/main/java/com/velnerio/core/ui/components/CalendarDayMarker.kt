/*
 * Holds the decoration for one calendar day: colored dots, an optional label and a description.
 */
package com.velnerio.core.ui.components

import androidx.compose.ui.graphics.Color

import com.velnerio.core.ui.theme.FlexColors

data class CalendarDayMarker(
    val dots: List<Color> = emptyList(),
    val label: String? = null,
    val labelColor: Color = FlexColors.grey600,
    val description: String? = null,
) {
    /**
     * Blank labels count as empty, and description is ignored here.
     */
    val isEmpty: Boolean get() = dots.isEmpty() && label.isNullOrBlank()
}
