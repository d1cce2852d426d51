/*
 * Holds the fixed ARGB colours used by the PDF paints and drawing helpers, plus one list of them
 * all.
 */
package com.velnerio.core.export

/** 라이트 팔레트 — 블루 액센트 + 다크 잉크. */
object PdfPalette {
    val ACCENT = 0xFF3182F6.toInt()
    val ACCENT_SOFT = 0xFFE8F3FF.toInt()
    val TEXT = 0xFF191F28.toInt()
    val HEADER_TEXT = 0xFF4E5968.toInt()
    val TEXT_SECONDARY = 0xFF6B7684.toInt()
    val CAPTION = 0xFF8B95A1.toInt()
    val HEADER_FILL = 0xFFF2F4F6.toInt()
    val ZEBRA = 0xFFF9FAFB.toInt()
    val PANEL = 0xFFF9FAFB.toInt()
    val HAIRLINE = 0xFFE5E8EB.toInt()
    val OUTLINE = 0xFFD1D6DB.toInt()
    val WHITE = 0xFFFFFFFF.toInt()

    /**
     * Lists all twelve constants in declaration order; ZEBRA and PANEL hold the same value, so the
     * list contains a duplicate.
     */
    val all = listOf(
        ACCENT, ACCENT_SOFT, TEXT, HEADER_TEXT, TEXT_SECONDARY, CAPTION,
        HEADER_FILL, ZEBRA, PANEL, HAIRLINE, OUTLINE, WHITE,
    )
}
