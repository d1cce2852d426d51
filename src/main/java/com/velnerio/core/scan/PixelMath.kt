package com.velnerio.core.scan

import com.velnerio.core.common.NormRect
import kotlin.math.ceil
import kotlin.math.floor

/**
 * The pure arithmetic behind the image-processing port: converting a normalised
 * box to pixels, and choosing a decode sample size. Android-free, so it is
 * unit-testable on the JVM.
 */
object PixelMath {

    /**
     * Converts a 0..1 normalised [rect] to pixel bounds within a `width`×`height`
     * image, clamped to the image and guaranteed non-degenerate (at least one
     * pixel in each axis). [width]/[height] must be positive.
     */
    fun toPixelRect(rect: NormRect, width: Int, height: Int): PixelRect {
        require(width > 0 && height > 0) { "image size must be positive" }
        val n = rect.normalized()
        // The 1e-4 nudge stops float noise such as 99.9999 flooring to 99, or 100.0001 ceiling to
        // 101.
        val left = floor(n.left * width + 1e-4f).toInt().coerceIn(0, width - 1)
        val top = floor(n.top * height + 1e-4f).toInt().coerceIn(0, height - 1)
        // A lower bound of left + 1 keeps at least one pixel. Because left ≤ width - 1, the range
        // is never empty.
        val right = ceil(n.right * width - 1e-4f).toInt().coerceIn(left + 1, width)
        val bottom = ceil(n.bottom * height - 1e-4f).toInt().coerceIn(top + 1, height)
        return PixelRect(left, top, right, bottom)
    }

    /**
     * A power-of-two subsample step for a decoder such that the decoded image's
     * long edge is still **at least** [targetLongEdge]. Returns `1` when
     * no subsampling is wanted or possible.
     */
    fun sampleSizeKeepingAtLeast(srcLongEdge: Int, targetLongEdge: Int): Int {
        if (srcLongEdge <= 0 || targetLongEdge <= 0) return 1
        var s = 1
        // A source of 4000 with a target of 1000 gives 4, because 4000/4 = 1000 still meets the
        // target and 4000/8 does not.
        while ((srcLongEdge / (s shl 1)) >= targetLongEdge) s = s shl 1
        return s
    }

    /**
     * A power-of-two subsample step such that the decoded image's long edge is
     * **at most** [maxLongEdge] — the inverse intent of
     * [sampleSizeKeepingAtLeast]. Returns `1` when the inputs are not positive.
     */
    fun sampleSizeAtMost(srcLongEdge: Int, maxLongEdge: Int): Int {
        if (srcLongEdge <= 0 || maxLongEdge <= 0) return 1
        var s = 1
        // Uses ceiling division. A source of 4000 with a maximum of 1000 gives 4, but 4001 gives
        // 8, since ceil(4001/4) = 1001.
        while ((srcLongEdge + s - 1) / s > maxLongEdge) s = s shl 1
        return s
    }

    /**
     * `(width, height)` scaled down so the long edge is **at most** [maxLongEdge],
     * never scaled up, aspect preserved.
     */
    fun scaledToFit(width: Int, height: Int, maxLongEdge: Int): Pair<Int, Int> {
        val longEdge = maxOf(width, height)
        // Non-positive inputs are returned unchanged rather than scaled.
        if (longEdge <= maxLongEdge || longEdge <= 0 || maxLongEdge <= 0) {
            return width to height
        }
        val ratio = maxLongEdge.toFloat() / longEdge
        // Truncates, so 4000×3000 fitted to 1000 gives 1000×750. A very thin side is kept at least
        // 1.
        return maxOf(1, (width * ratio).toInt()) to maxOf(1, (height * ratio).toInt())
    }
}
