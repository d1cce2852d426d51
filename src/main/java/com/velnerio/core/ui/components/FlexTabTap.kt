package com.velnerio.core.ui.components

/**
 * 탭 누름을 선택과 재선택으로 구분한다.
 * 이미 선택된 탭을 탭하면 [Reselect], 다른 탭이면 [Select].
 */
enum class FlexTabTap {
    Select,
    Reselect,
    ;

    companion object {
        /**
         * A null selectedKey never equals the non-null tab key, so it always gives Select.
         */
        fun of(
            tapped: FlexTab,
            selectedKey: String?,
        ): FlexTabTap = if (tapped.key == selectedKey) Reselect else Select
    }
}
