package com.velnerio.core.ui.components

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * The width classes the layouts branch on: below 600dp is [Compact], below 840dp is
 * [Medium], anything wider is [Expanded].
 */
enum class WindowWidthClass {
    Compact,
    Medium,
    Expanded,
    ;

    val isCompact: Boolean get() = this == Compact

    val isExpanded: Boolean get() = this == Expanded

    /**
     * True for both Medium and Expanded.
     */
    val isAtLeastMedium: Boolean get() = this != Compact

    companion object {
        /**
         * Upper bounds are exclusive: exactly 600dp is Medium and exactly 840dp is Expanded.
         */
        fun fromWidth(widthDp: Dp): WindowWidthClass = when {
            widthDp < 600.dp -> Compact
            widthDp < 840.dp -> Medium
            else -> Expanded
        }
    }
}
