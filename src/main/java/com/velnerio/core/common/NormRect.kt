/*
 * Represents a screen region as fractions of width and height, with derived size and centre, plus
 * operations that reorder, clamp, pad and merge rects. fromPermille converts 0..1000 coordinates,
 * normalizes them and rejects degenerate regions.
 */
package com.velnerio.core.common

import kotlinx.serialization.Serializable
import kotlin.math.max
import kotlin.math.min

/**
 * A rect in normalized screen coordinates (0..1 on each axis), resolution-independent.
 */
@Serializable
data class NormRect(
    val left: Float,
    val top: Float,
    val right: Float,
    val bottom: Float,
) {
    val width: Float get() = right - left
    val height: Float get() = bottom - top
    val centerX: Float get() = (left + right) / 2f
    val centerY: Float get() = (top + bottom) / 2f

    /** Whether this rect denotes a real region (non-trivial size inside [0,1]). */
    val isValid: Boolean
        get() =
            width > 0.002f && height > 0.002f &&
                left >= -0.001f && top >= -0.001f && right <= 1.001f && bottom <= 1.001f

    /**
     * Swaps inverted edges before clamping, so (0.8, 0.2, -0.1, 0.5) becomes (0, 0.2, 0.8, 0.5).
     */
    fun normalized(): NormRect {
        val l = minOf(left, right).coerceIn(0f, 1f)
        val r = maxOf(left, right).coerceIn(0f, 1f)
        val t = minOf(top, bottom).coerceIn(0f, 1f)
        val b = maxOf(top, bottom).coerceIn(0f, 1f)
        return NormRect(l, t, r, b)
    }

    /** Smallest rect containing both. */
    fun union(other: NormRect): NormRect = NormRect(
        min(left, other.left),
        min(top, other.top),
        max(right, other.right),
        max(bottom, other.bottom),
    )

    /**
     * The result is clamped to 0..1, so a side near an edge stops at it: left 0.05 padded by 0.1
     * becomes 0.
     */
    fun padded(dx: Float, dy: Float = dx): NormRect =
        NormRect(left - dx, top - dy, right + dx, bottom + dy).normalized()

    companion object {
        val FULL = NormRect(0f, 0f, 1f, 1f)

        /** Build from per-mille coordinates (0..1000); null if the result is not a valid region. */
        fun fromPermille(x1: Number, y1: Number, x2: Number, y2: Number): NormRect? {
            // Example: (100, 200, 900, 850) gives (0.1, 0.2, 0.9, 0.85).
            val r = NormRect(
                x1.toFloat() / 1000f,
                y1.toFloat() / 1000f,
                x2.toFloat() / 1000f,
                y2.toFloat() / 1000f,
            ).normalized()
            // Equal coordinates still give zero width here, so null is returned.
            return r.takeIf { it.isValid }
        }

        // Null for an empty collection; a single rect comes back unchanged.
        fun unionOf(rects: Collection<NormRect>): NormRect? = rects.reduceOrNull { a, b -> a.union(b) }
    }
}
