package com.velnerio.core.ai.internal

/**
 * 이미지를 바이트로 **인코딩**하다 실패했을 때 던지는 타입 예외 — 문자열 매칭 없이
 * `AiError.ImageProblem` 분류에 쓰인다.
 */
class ImageEncodeException(message: String, cause: Throwable? = null) : Exception(message, cause)
