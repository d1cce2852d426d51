package com.velnerio.feature.chat

import java.io.File

/**
 * 화면 표시 모델.
 * - id/seq/mine/kind/body/media/createdAt/deleted/senderId 는 서버 Message 에서 옮겨 온다.
 * - state / localThumb / retryMediaPath 는 Message 에 없는 클라이언트 전용 값이라
 *   fromMessage 로 만든 라인에서는 기본값으로 둔다.
 */
data class ChatLine(
    val id: String,
    val seq: Long?,
    val mine: Boolean,
    val kind: String,
    val body: String,
    val media: MessageMedia?,
    val createdAt: Long,
    val deleted: Boolean = false,
    val state: LineState = LineState.Sent,
    /** 보낸 사람 id. */
    val senderId: String = "",
    /** 라인의 로컬 미리보기 파일. 없으면 null. */
    val localThumb: File? = null,
    /** 미디어 재전송에 쓸 로컬 경로. 없으면 null. */
    val retryMediaPath: String? = null,
)
