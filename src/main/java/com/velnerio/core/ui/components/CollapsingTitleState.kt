package com.velnerio.core.ui.components

import androidx.compose.runtime.State

/**
 * 접히는 큰 제목의 읽기 전용 상태.
 *
 * - [isCollapsed] — 제목이 접혔는지.
 * - [isScrolled] — 콘텐츠가 스크롤되었는지.
 */
class CollapsingTitleState(
    private val collapsedState: State<Boolean>,
    private val scrolledState: State<Boolean>,
) {
    /**
     * Both values are read on every access, so callers observe State changes.
     */
    val isCollapsed: Boolean get() = collapsedState.value
    val isScrolled: Boolean get() = scrolledState.value
}
