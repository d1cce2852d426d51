package com.velnerio.feature.chat

import kotlinx.serialization.Serializable

/**
 * 채팅 메시지 DTO.
 *
 * [id] 만 필수이며, 나머지 필드는 누락 시 기본값으로 복원된다.
 * [media] 는 optional 페이로드로, 누락 시 null.
 */
@Serializable
public data class Message(
    val id: String,
    val roomId: String = "",
    val seq: Long = 0L,
    val senderId: String = "",
    val mine: Boolean = false,
    val kind: String = "text",
    val body: String = "",
    val media: MessageMedia? = null,
    val createdAt: Long = 0L,
    /** 삭제된 메시지 여부. 기본값 false. */
    val deleted: Boolean = false,
)
