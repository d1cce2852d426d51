package com.velnerio.core.server

/** 토큰 저장소를 열거나 쓸 수 없을 때. */
class TokenVaultUnavailableException(message: String, cause: Throwable? = null) : Exception(message, cause)
