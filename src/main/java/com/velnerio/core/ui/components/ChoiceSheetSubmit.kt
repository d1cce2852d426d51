package com.velnerio.core.ui.components

import kotlinx.coroutines.delay

/**
 * Single-select sheet의 제출. 선택 후 200ms 기다린 뒤 선택한 값 하나를 onSubmit에 넘긴다.
 * 그 사이 scope가 취소되면 onSubmit은 실행되지 않는다.
 */
suspend fun <T> choiceSheetSubmit(onSubmit: (Set<T>) -> Unit, option: T) {
    delay(200L)
    // The callback takes a Set, so the single choice is passed as a one-element set.
    onSubmit(setOf(option))
}
