package com.velnerio.core.export

import android.graphics.Bitmap

/**
 * 한 문서 안의 모든 사진에 같은 품질을 쓴다 — 품질은 문서의 사진 수로 정해진다.
 */
internal class ImageQuality(val dpi: Float, val config: Bitmap.Config) {

    /**
     * RGB_565 takes 2 bytes per pixel and has no alpha, while ARGB_8888 takes 4 bytes, so RGB_565
     * halves decode memory.
     */
    companion object {
        /**
         * 사진 장수에서 한 번에 정한다. 개별 사진은 각자의 EXIF로 **회전**하지만
         * 화질은 문서가 함께 짊어진다.
         */
        fun forCount(count: Int): ImageQuality = ImageQuality(
            dpi = PdfLayoutRules.imageDpi(count),
            config = if (PdfLayoutRules.imageFullColor(count)) Bitmap.Config.ARGB_8888 else Bitmap.Config.RGB_565,
        )
    }
}
