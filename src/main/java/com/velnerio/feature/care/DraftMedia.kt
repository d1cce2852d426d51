package com.velnerio.feature.care

// 첨부 미디어 한 건의 로컬/서버 상태
data class DraftMedia(
    val localId: String,
    val mediaId: String?,
    val kind: String,
    val durationMs: Long?,
    val thumb: java.io.File?,
    val state: DraftMediaState,
    val hasThumb: Boolean = false,
)
