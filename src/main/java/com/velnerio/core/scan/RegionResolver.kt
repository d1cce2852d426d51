package com.velnerio.core.scan

import com.velnerio.core.common.NormRect

/**
 * Resolves the crop region from the OCR'd line ids, their per-line boxes
 * ([OcrResult.lines]), and the model's structured aiBox region.
 *
 *  - **Primary: OCR line union.** Union the per-line boxes of the lines that belong
 *    to the selection, matched after normalizing both line-id spellings.
 *  - **Fallback: aiBox.** When OCR produced no usable union, or the union is
 *    absurdly large.
 *
 * A small padding is then applied to the chosen region.
 */
object RegionResolver {

    /**
     * Resolve the crop rect, or null when neither signal yields anything.
     *
     * Precedence: a bounded OCR line-union wins; [aiBox] is the fallback when there
     * is no union or its area exceeds [MAX_LINE_UNION_AREA].
     * [padding] is clamped to 0..0.25; the second padding value is scaled by the
     * image's width/height aspect and clamped to the same range.
     */
    fun resolve(
        lineIds: List<String>,
        aiBox: NormRect?,
        ocr: OcrResult?,
        padding: Float = 0.015f,
    ): NormRect? {
        // OCR line-union is the preferred source; the model's aiBox is the fallback.
        val normalizedAi = aiBox?.normalized()?.takeIf { it.isValid }
        val lineRegion = ocr?.let { lineUnion(lineIds, it) }
        val base = when {
            lineRegion == null -> normalizedAi
            // The area limit applies only when both sources exist. With no aiBox, even a huge
            // union is used.
            normalizedAi == null -> lineRegion
            // Absurdly large union → trust the model's bounded box instead.
            lineRegion.width * lineRegion.height > MAX_LINE_UNION_AREA -> normalizedAi
            else -> lineRegion
        } ?: return null

        val corner = padding.coerceIn(0f, 0.25f)
        val padX = corner
        // Image width/height aspect, or 1 when the OCR result has no usable size.
        val aspect = if (ocr != null && ocr.imageWidth > 0 && ocr.imageHeight > 0) {
            ocr.imageWidth.toFloat() / ocr.imageHeight
        } else {
            1f
        }
        // This gives equal pixel padding on both axes: padY·H = aspect·corner·H = corner·W. For a
        // 1080×1920 image, aspect is 0.5625 and corner 0.015 gives padY ≈ 0.0084.
        val padY = (aspect * corner).coerceIn(0f, 0.25f)
        val resolved = base.padded(padX, padY)
        // Returns null when the padded rect is not valid.
        return resolved.takeIf { it.isValid }
    }

    /**
     * The largest area (normalized screen fraction) a trustworthy OCR line-union may
     * have; a larger union falls back to the model's box.
     */
    const val MAX_LINE_UNION_AREA = 0.55f

    /** The union of the boxes of the lines named by [lineIds], or null if none match. */
    internal fun lineUnion(lineIds: List<String>, ocr: OcrResult): NormRect? {
        if (lineIds.isEmpty() || ocr.lines.isEmpty()) return null
        val byId = HashMap<String, NormRect>(ocr.lines.size * 2)
        for (line in ocr.lines) {
            // Lines with blank ids are skipped. When two lines normalize to the same key, the
            // later one wins.
            val key = normalizeLineId(line.id) ?: continue
            val box = line.box.normalized()
            // Zero-area boxes are dropped so they cannot stretch the union.
            if (box.width > 0f && box.height > 0f) byId[key] = box
        }
        // Requested ids with no matching line are ignored, and duplicates are removed first.
        return NormRect.unionOf(lineIds.mapNotNull { normalizeLineId(it) }.distinct().mapNotNull { byId[it] })
    }

    /** Accepts `L7`, `07` and `7` as the same key. */
    internal fun normalizeLineId(raw: String): String? {
        // For example, " l07 " becomes "L7" and "L000" becomes "L0". Ids that don't match the
        // pattern are kept uppercased as they are.
        val s = raw.trim().uppercase()
        if (s.isEmpty()) return null
        val n = lineIdPattern.matchEntire(s)?.groupValues?.get(1)
            ?.trimStart('0')
            ?.ifEmpty { "0" }
        return if (n == null) s else "L$n"
    }

    /**
     * Whitespace between L and the digits is allowed, so "L 7" also maps to "L7".
     */
    private val lineIdPattern = Regex("""^L?\s*0*(\d+)$""")
}
