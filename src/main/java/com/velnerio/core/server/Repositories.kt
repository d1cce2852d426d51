package com.velnerio.core.server

import java.util.concurrent.CancellationException

/**
 * 서버 호출을 [ServerResult] 로 감싸는 헬퍼. 분기는
 * *CancellationException 재던짐 / ServerException 잡기 / 그 외 전파*.
 */
suspend inline fun <T> serverCall(block: suspend () -> T): ServerResult<T> = try {
    ServerResult.Ok(block())
} catch (e: CancellationException) {
    // Cancellation must keep propagating; turning it into Err would let a cancelled coroutine
    // carry on.
    throw e
} catch (e: ServerException) {
    ServerResult.Err(e.error)
}
