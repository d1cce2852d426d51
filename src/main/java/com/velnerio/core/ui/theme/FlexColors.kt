package com.velnerio.core.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Values are ARGB, with the FF prefix meaning opaque. Within a hue a higher number is darker:
 * grey50 is near white, grey900 near black.
 */
object FlexColors {
    // Grey
    val grey50  = Color(0xFFF9FAFB)
    val grey100 = Color(0xFFF2F4F6)
    val grey200 = Color(0xFFE5E8EB)
    val grey300 = Color(0xFFD1D6DB)
    val grey400 = Color(0xFFB0B8C1)
    val grey500 = Color(0xFF8B95A1)
    val grey600 = Color(0xFF6B7684)
    val grey700 = Color(0xFF4E5968)
    val grey800 = Color(0xFF333D4B)
    val grey900 = Color(0xFF191F28)

    val white    = Color(0xFFFFFFFF)

    // Blue
    val blue500  = Color(0xFF3182F6)
    val blue600  = Color(0xFF1B64DA)
    val blue200  = Color(0xFF90C2FF)
    val blue50   = Color(0xFFE8F3FF)

    // Red
    val red500   = Color(0xFFF04452)
    val red600   = Color(0xFFC4252F)
    val red50    = Color(0xFFFFEEEE)

    // Tertiary (Purple)
    val purple500  = Color(0xFF8B5CF6)
    val purple600  = Color(0xFF6D3FD9)
    val purple50   = Color(0xFFF3EEFF)

    val green500       = Color(0xFF03B26C)
    val green600       = Color(0xFF027648)
    val green50        = Color(0xFFE5F8EF)
    val orange500      = Color(0xFFFE9800)
    val orange600      = Color(0xFFA65200)
    val orange50       = Color(0xFFFFF3E0)
    /**
     * grey900 at alpha 0x80, about 50% opaque.
     */
    val scrim          = Color(0x80191F28)
    /**
     * Black at alpha 0x14, about 8% opaque.
     */
    val shadow         = Color(0x14000000)
}
