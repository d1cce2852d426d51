/*
 * Derives size, emptiness and area from a rectangle's four edge coordinates.
 */
package com.velnerio.feature.assistant.screen

/** Absolute bounds of a node. */
data class ScreenRect(val left: Float, val top: Float, val right: Float, val bottom: Float) {
    val width: Float get() = right - left
    val height: Float get() = bottom - top
    val isEmpty: Boolean get() = width <= 0f || height <= 0f
    /**
     * Empty rects give area 0, so inverted edges never multiply to a positive value such as
     * (-2)*(-3).
     */
    val area: Float get() = if (isEmpty) 0f else width * height

    companion object {
        val Zero = ScreenRect(0f, 0f, 0f, 0f)
    }
}
