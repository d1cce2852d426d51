@file:JvmName("ChatLogicKt")

package com.velnerio.feature.chat

import com.velnerio.core.server.ServerError
import com.velnerio.core.server.ServerErrorCode
import com.velnerio.core.ui.components.FlexFailure

/** 서버 오류를 화면용 FlexFailure 로. 네트워크 오류인지 여부를 함께 넘긴다. */
fun ServerError.toFailure(): FlexFailure = FlexFailure(message, code == ServerErrorCode.NETWORK)
