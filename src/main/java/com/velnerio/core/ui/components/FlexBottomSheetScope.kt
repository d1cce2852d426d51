package com.velnerio.core.ui.components

import androidx.compose.foundation.layout.ColumnScope

/**
 * FlexBottomSheet 콘텐츠 람다의 리시버. [ColumnScope] 위에 [hideThen]만 추가한다.
 */
interface FlexBottomSheetScope : ColumnScope {

    /** 시트를 닫은 뒤 [action] 실행. */
    fun hideThen(action: () -> Unit)
}
