package com.velnerio.core.scan

/**
 * OCR output: the recognised [lines] together with the size of the image
 * ([imageWidth]/[imageHeight]) they were read from.
 */
data class OcrResult(
    val lines: List<OcrLine>,
    val imageWidth: Int,
    val imageHeight: Int,
) {
    val isEmpty: Boolean get() = lines.isEmpty()

    companion object {
        // Zero dimensions make PixelMath.toPixelRect throw, so check [isEmpty] before mapping
        // boxes.
        val EMPTY = OcrResult(emptyList(), imageWidth = 0, imageHeight = 0)
    }
}
