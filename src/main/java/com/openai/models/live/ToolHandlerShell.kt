package com.openai.models.live

import java.util.function.Function

/**
 * Throws NoSuchElementException when shell is null; the callback never receives null.
 */
internal class ToolHandlerShell(private val callback: Function<Any, Any>) :
    (ResponsesDelegationConfig.Tool) -> Any {
    override fun invoke(value: ResponsesDelegationConfig.Tool): Any =
        callback.apply(value.shell().get())
}
