package com.velnerio.core.ai

/**
 * [AiResult.Ok]의 값을 변환한다. [AiResult.Err]는 그대로 전파한다.
 */
inline fun <T, R> AiResult<T>.map(transform: (T) -> R): AiResult<R> =
    when (this) {
        is AiResult.Ok -> AiResult.Ok(transform(value))
        is AiResult.Err -> this
    }
