package com.velnerio.feature.lesson.admin

import com.velnerio.core.ui.components.FlexFailure
import com.velnerio.feature.lesson.ProInfo

/** 레슨 전체 화면 상태. */
data class LessonsAllState(
    val loading: Boolean = true,
    val failure: FlexFailure? = null,
    val pros: List<ProInfo> = emptyList(),
)
