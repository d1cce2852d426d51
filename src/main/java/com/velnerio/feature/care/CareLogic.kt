package com.velnerio.feature.care

import com.velnerio.core.server.ServerError
import com.velnerio.core.server.ServerErrorCode
import com.velnerio.core.ui.components.FlexFailure

/** 서버 에러 → ui 에러 모델. 네트워크 에러만 재시도 허용. */
internal fun ServerError.toFailure() = FlexFailure(
    message = message,
    retryable = code == ServerErrorCode.NETWORK,
)
