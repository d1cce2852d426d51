package com.openai.models.live

import java.util.function.Function

private class LiveAllowedToolsChoiceCallback<T>(
    private val callback: Function<ResponsesDelegationUpdateConfig.ToolChoice.LiveAllowedToolsChoiceParam, T>
) : (ResponsesDelegationUpdateConfig.ToolChoice) -> T {

    /**
     * The get() throws NoSuchElementException unless this choice holds the allowed-tools variant.
     */
    override fun invoke(toolChoice: ResponsesDelegationUpdateConfig.ToolChoice): T =
        callback.apply(toolChoice.liveAllowedToolsChoiceParam().get())
}
