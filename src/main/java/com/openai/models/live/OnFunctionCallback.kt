package com.openai.models.live

import java.util.function.Function

/**
 * Callback gets a typed FunctionTool; NoSuchElementException if function is null.
 */
private class OnFunctionCallback<out T>(
    private val callback: Function<in FunctionTool, out T>,
) : (ResponsesDelegationUpdateConfig.Tool) -> T {

    override fun invoke(value: ResponsesDelegationUpdateConfig.Tool): T = callback.apply(value.function().get())
}
