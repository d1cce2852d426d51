package com.velnerio.core.ui.components

/**
 * 사용자가 선택한 표시 모드(목록/달력).
 */
enum class FlexViewMode(val label: String) {
    /**
     * label is the on-screen text, independent of the constant name.
     */
    List("목록"),
    Calendar("달력"),
    ;
}
