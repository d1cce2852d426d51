package com.velnerio.core.ai

/**
 * AI 호출 결과. 예외를 던지지 않고 결과값으로 반환한다.
 */
sealed interface AiResult<out T> {
    data class Ok<T>(val value: T) : AiResult<T>
    /**
     * Err is AiResult<Nothing>, so it fits any AiResult<T>; map returns it unchanged.
     */
    data class Err(val error: AiError) : AiResult<Nothing>
}
