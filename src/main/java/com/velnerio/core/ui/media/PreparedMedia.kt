package com.velnerio.core.ui.media

import java.io.File

// 준비가 끝난 미디어 파일과 그 메타데이터
class PreparedMedia(
    val kind: String,
    val contentType: String,
    val original: File,
    val thumb: File?,
    val width: Int?,
    val height: Int?,
    val durationMs: Long?,
) {
    /**
     * Only the exact string "video" counts. Any other kind is not a video.
     */
    val isVideo: Boolean get() = kind == "video"
}
