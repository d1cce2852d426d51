/*
 * Supplies three weights of Pretendard for PDF text, falling back per weight to a system default
 * face, and PdfStyles builds every paint from the set.
 */
package com.velnerio.core.export

import android.content.Context
import android.graphics.Typeface
import androidx.core.content.res.ResourcesCompat
import com.velnerio.core.ui.R

/** Pretendard Typeface 셋. 로드 실패 시 시스템 기본 폰트로 대체한다. */
internal class PdfFonts(
    val regular: Typeface,
    val semibold: Typeface,
    val bold: Typeface,
) {
    companion object {
        fun load(context: Context): PdfFonts {
            // Both an exception from getFont and a null result reach the fallback; semibold and
            // bold share BOLD, so without the bundled fonts they look alike.
            fun font(resId: Int, fallbackStyle: Int): Typeface =
                runCatching { ResourcesCompat.getFont(context, resId) }.getOrNull()
                    ?: Typeface.create(Typeface.DEFAULT, fallbackStyle)
            return PdfFonts(
                regular = font(R.font.pretendard_regular, Typeface.NORMAL),
                semibold = font(R.font.pretendard_semibold, Typeface.BOLD),
                bold = font(R.font.pretendard_bold, Typeface.BOLD),
            )
        }
    }
}
