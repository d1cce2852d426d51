package com.velnerio.feature.chat

import kotlinx.serialization.Serializable

/** 단일 메시지를 감싸는 envelope. */
@Serializable
public data class MessageEnvelope(
    val message: Message,
)
