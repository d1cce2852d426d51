package com.openai.models.live

import java.util.function.Function

private class LiveMcpToolChoiceCallback<T>(
    private val callback: Function<ResponsesDelegationUpdateConfig.ToolChoice.LiveMcpToolChoiceParam, T>
) : (ResponsesDelegationUpdateConfig.ToolChoice) -> T {

    /**
     * The get() throws NoSuchElementException if the MCP variant is absent.
     */
    override fun invoke(toolChoice: ResponsesDelegationUpdateConfig.ToolChoice): T =
        callback.apply(toolChoice.liveMcpToolChoiceParam().get())
}
