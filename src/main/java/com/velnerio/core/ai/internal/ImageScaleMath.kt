package com.velnerio.core.ai.internal

import com.velnerio.core.ai.AiProvider
import java.util.Locale
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sqrt

/**
 * Pure attachment-compression arithmetic.
 */
internal object ImageScaleMath {
    /** Vendor image input constraints. */
    const val CLAUDE_MAX_LONG_EDGE = 1568
    const val CLAUDE_MAX_PIXELS = 1_150_000L
    const val CLAUDE_HIRES_MAX_LONG_EDGE = 2576
    const val CLAUDE_HIRES_MAX_PIXELS = 3_580_000L
    const val OPENAI_MAX_LONG_EDGE = 2048
    const val MIN_LONG_EDGE = 640
    const val JPEG_QUALITY = 88
    const val MIN_JPEG_QUALITY = 70
    const val MAX_BASE64_BYTES = 4_500_000

    /** Conservative provider-only long-edge cap, without the model-aware high-resolution limits. */
    fun maxLongEdge(provider: AiProvider): Int =
        when (provider) {
            AiProvider.CLAUDE -> CLAUDE_MAX_LONG_EDGE
            AiProvider.OPENAI -> OPENAI_MAX_LONG_EDGE
        }

    /** Model-aware provider long-edge cap. */
    fun maxLongEdge(provider: AiProvider, model: String): Int = limits(provider, model).maxLongEdge

    /**
     * True for model ids that get the 2,576 px / 3.58 MP input. Legacy Claude 1–3 ids and
     * Claude 4 ids below minor version 7 use the 1,568 px cap; ids matching neither pattern
     * are treated as high-resolution.
     */
    fun isClaudeHighResModel(model: String): Boolean {
        // Trimming and lowercasing let ids with stray spaces or capitals match the lowercase
        // patterns below.
        val normalized = model.trim().lowercase(Locale.ROOT)
        if (legacyClaude3.containsMatchIn(normalized)) return false
        val current = claude4.find(normalized) ?: return true
        // A bare "claude-opus-4" has no minor and gets the lower cap. Longer numeric suffixes are
        // never read as a minor, because at most two digits may sit before the next hyphen or the
        // end.
        val minor = current.groupValues[2].toIntOrNull() ?: return false
        return minor >= 7
    }

    fun limits(provider: AiProvider, model: String): ImageLimits =
        when (provider) {
            AiProvider.CLAUDE ->
                if (isClaudeHighResModel(model)) {
                    ImageLimits(CLAUDE_HIRES_MAX_LONG_EDGE, CLAUDE_HIRES_MAX_PIXELS)
                } else {
                    ImageLimits(CLAUDE_MAX_LONG_EDGE, CLAUDE_MAX_PIXELS)
                }
            // OpenAI has no total-pixel ceiling here.
            AiProvider.OPENAI -> ImageLimits(OPENAI_MAX_LONG_EDGE, Long.MAX_VALUE)
        }

    /**
     * Scale a portrait/landscape size so both the long edge and total pixels fit the caps
     * without upscaling. OpenAI intentionally has no total-pixel ceiling in this path.
     */
    fun targetSize(
        width: Int,
        height: Int,
        maxLongEdge: Int,
        maxPixels: Long = Long.MAX_VALUE,
    ): Pair<Int, Int> {
        require(width > 0 && height > 0) { "invalid size" }
        val edgeScale = maxLongEdge.toDouble() / max(width, height)
        val pixelScale =
            if (maxPixels == Long.MAX_VALUE) {
                1.0
            } else {
                // Widening to Long keeps width * height from overflowing Int.
                sqrt(maxPixels.toDouble() / (width.toLong() * height))
            }
        // Example: 4000x3000 under 1,568 px / 1.15 MP gives an edge scale of 0.392 and a pixel
        // scale of about 0.3096, so the result is 1238x929.
        val scale = min(1.0, min(edgeScale, pixelScale))
        if (scale >= 1.0) return width to height
        // The floor of 1 keeps a very thin image from rounding an edge to zero.
        return (width * scale).roundToInt().coerceAtLeast(1) to
            (height * scale).roundToInt().coerceAtLeast(1)
    }

    fun inSampleSize(width: Int, height: Int, targetLongEdge: Int): Int {
        val longEdge = max(width, height)
        var sample = 1
        // Picks the largest power of two that still decodes at or above the target. For example,
        // 4000 with target 1568 gives 2, because 4 would undershoot to 1000.
        while (longEdge / (sample * 2) >= targetLongEdge) {
            sample *= 2
        }
        return sample
    }

    /**
     * Each started 3-byte group becomes 4 characters, padding included, so 10 bytes give 16.
     */
    fun base64Length(byteCount: Int): Long = (ceil(byteCount / 3.0).toLong()) * 4L

    fun nextAttempt(
        longEdge: Int,
        quality: Int,
        encodedBase64Bytes: Long,
        limitBase64Bytes: Long,
    ): Pair<Int, Int>? {
        if (encodedBase64Bytes <= limitBase64Bytes) return longEdge to quality
        // Reduce pixels directly for file size; Base64 length scales ~linearly with encoded bytes.
        val pixelRatio = sqrt(limitBase64Bytes.toDouble() / encodedBase64Bytes)
        // The 0.92 factor aims below the square-root estimate, and the edge never rises above the
        // current one. Example: 2576 px at 9,000,000 against a 4,500,000 limit gives 1676 px, with
        // quality going from 88 to 82.
        val nextEdge = (longEdge * (pixelRatio * 0.92)).roundToInt().coerceAtLeast(MIN_LONG_EDGE).coerceAtMost(longEdge)
        val nextQuality = (quality - 6).coerceAtLeast(MIN_JPEG_QUALITY)
        // Null means neither the edge nor the quality can drop any further.
        if (nextEdge == longEdge && nextQuality == quality) return null
        return nextEdge to nextQuality
    }

    private val legacyClaude3 = Regex("^claude-(instant|[123])([-.]|$)")
    private val claude4 = Regex("^claude-(opus|sonnet|haiku)-4(?:-(\\d{1,2}))?(?=-|$)")
}
