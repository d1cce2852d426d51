package com.velnerio.core.export

/** Palette (ARGB hex): a single ink/blue accent on near-white. */
object XlsxPalette {
    /**
     * Each value is ARGB hex; the leading FF makes every colour fully opaque.
     */
    const val TEXT = "FF191F28"         // body text
    const val HEADER_TEXT = "FF333D4B"  // header label text
    const val ACCENT = "FF3182F6"       // blue accent
    const val HEADER_FILL = "FFF2F4F6"  // neutral header band
    const val TOTALS_FILL = "FFE8F3FF"  // light blue totals band
    const val GRID = "FFD1D6DB"         // thin gridlines / borders
}
