package com.velnerio.core.ui.components

/**
 * 선택 시트의 항목 표현 방식.
 *
 * - [Checklist]: 체크리스트형 행.
 * - [Chips]: 칩 묶음.
 */
enum class ChoiceSheetStyle { Checklist, Chips }
