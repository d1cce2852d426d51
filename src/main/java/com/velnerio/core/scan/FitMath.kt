package com.velnerio.core.scan

import kotlin.math.max

/** Pure pan/zoom math. */
object FitMath {

    /** The largest rectangle with [contentWidth]x[contentHeight]'s aspect that fits [containerWidth]x[containerHeight], centred. */
    fun contain(
        contentWidth: Float,
        contentHeight: Float,
        containerWidth: Float,
        containerHeight: Float,
    ): FitBox {
        // Zero or negative sizes would divide by zero, so they return the whole container, clamped
        // to non-negative.
        if (contentWidth <= 0 || contentHeight <= 0 || containerWidth <= 0 || containerHeight <= 0) {
            return FitBox(0f, 0f, maxOf(containerWidth, 0f), maxOf(containerHeight, 0f))
        }
        // Example: 400x200 content in a 300x300 container gives scale min(0.75, 1.5) = 0.75. That
        // is a 300x150 box at left 0, top 75.
        val scale = minOf(containerWidth / contentWidth, containerHeight / contentHeight)
        val w = contentWidth * scale
        val h = contentHeight * scale
        return FitBox((containerWidth - w) / 2f, (containerHeight - h) / 2f, w, h)
    }

    /** Maximum pan distance on one axis so the scaled content never leaves the viewport. */
    fun maxPan(fitted: Float, scale: Float, viewport: Float): Float =
        max(0f, (fitted * scale - viewport) / 2f)

    /** The new pan offset when [oldScale] changes to [newScale], keeping the point under [focus] fixed. */
    fun zoomedTranslation(translation: Float, oldScale: Float, newScale: Float, focus: Float): Float =
        if (oldScale <= 0f) translation else focus - (focus - translation) * (newScale / oldScale)
}
