/*
 * Forwards each streamed event to the shared accumulator. Only onNext is overridden, so the
 * remaining stream callbacks keep the interface defaults.
 */
package com.velnerio.core.ai.internal

import com.anthropic.core.http.AsyncStreamResponse
import com.anthropic.helpers.MessageAccumulator
import com.anthropic.models.messages.RawMessageStreamEvent

// 逐事件 accumulate 攒出 Message。
internal class StreamHandler(
    private val accumulator: MessageAccumulator,
) : AsyncStreamResponse.Handler<RawMessageStreamEvent> {
    override fun onNext(value: RawMessageStreamEvent) {
        accumulator.accumulate(value)
    }
}
