package com.openai.models.live

import java.util.function.Function

/**
 * Throws NoSuchElementException when programmaticToolCalling is null; the callback never receives
 * null value.
 */
internal class ToolHandlerProgrammaticToolCalling(private val callback: Function<Any, Any>) :
    (ResponsesDelegationConfig.Tool) -> Any {
    override fun invoke(value: ResponsesDelegationConfig.Tool): Any =
        callback.apply(value.programmaticToolCalling().get())
}
