/*
 * Pulls the apply-patch variant out of a tool with get(), hands it to the callback and returns
 * whatever the callback returns.
 */
package com.openai.models.live

import java.util.function.Function

internal class ToolHandlerApplyPatch(private val callback: Function<Any, Any>) :
    (ResponsesDelegationConfig.Tool) -> Any {
    override fun invoke(value: ResponsesDelegationConfig.Tool): Any =
        callback.apply(value.applyPatch().get())
}
