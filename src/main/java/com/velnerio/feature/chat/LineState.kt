package com.velnerio.feature.chat

/** 채팅 한 줄의 전송 상태. */
enum class LineState { Sent, Sending, Failed }
