package com.openai.models.live

import java.util.function.Function

/**
 * Throws NoSuchElementException when fileSearch is null; the callback never receives null.
 */
internal class ToolHandlerFileSearch(private val callback: Function<Any, Any>) :
    (ResponsesDelegationConfig.Tool) -> Any {
    override fun invoke(value: ResponsesDelegationConfig.Tool): Any =
        callback.apply(value.fileSearch().get())
}
