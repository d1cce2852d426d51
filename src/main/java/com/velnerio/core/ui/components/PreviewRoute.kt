package com.velnerio.core.ui.components

/** Sample route options used in previews. */
internal enum class PreviewRoute(val label: String) {
    /**
     * Each label is the display text shown for its option.
     */
    Rejoin("재등록"),
    New("신규"),
    Referral("소개"),
    Internet("인터넷"),
    Banner("현수막"),
    Flyer("전단지"),
    Other("기타"),
}
