package com.velnerio.app.all

import androidx.annotation.DrawableRes
import androidx.compose.ui.graphics.Color

/**
 * One item of the list, grouped by section. Tapping runs action, and AllAction.None makes the tap
 * do nothing.
 */
data class AllEntry(
    val key: String,
    val section: AllSection,
    val title: String,
    @DrawableRes val icon: Int,
    val tint: Color,
    val action: AllAction,
    /** 검색용 키워드. 빈 목록 가능. */
    val keywords: List<String> = emptyList(),
    /** 트레일링 문구 — 없으면 null. */
    val trailing: String? = null,
    /** 트레일링 주의 점 표시 여부. */
    val trailingAttention: Boolean = false,
)
