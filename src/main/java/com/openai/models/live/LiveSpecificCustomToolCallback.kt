package com.openai.models.live

import java.util.function.Function

private class LiveSpecificCustomToolCallback<T>(
    private val callback: Function<ResponsesDelegationUpdateConfig.ToolChoice.LiveSpecificCustomToolParam, T>
) : (ResponsesDelegationUpdateConfig.ToolChoice) -> T {

    /**
     * Call only after matching the custom-tool variant; otherwise get() throws NoSuchElementException.
     */
    override fun invoke(toolChoice: ResponsesDelegationUpdateConfig.ToolChoice): T =
        callback.apply(toolChoice.liveSpecificCustomToolParam().get())
}
