package com.velnerio.core.scan

/**
 * A positioned box (in pixels), e.g. the area into which content is scaled uniformly to fit ([FitMath.contain]).
 * Pure math, no Compose dependency.
 */
data class FitBox(val left: Float, val top: Float, val width: Float, val height: Float) {
    /**
     * right and bottom are computed rather than stored, so copy() with a new left or width keeps
     * them consistent.
     */
    val right: Float get() = left + width
    val bottom: Float get() = top + height
}
