package com.openai.models.live

import java.util.function.Function

private class LiveFunctionToolChoiceCallback<T>(
    private val callback: Function<ResponsesDelegationUpdateConfig.ToolChoice.LiveFunctionToolChoiceParam, T>
) : (ResponsesDelegationUpdateConfig.ToolChoice) -> T {

    /**
     * Call only when the choice is the function variant; otherwise get() throws.
     */
    override fun invoke(toolChoice: ResponsesDelegationUpdateConfig.ToolChoice): T =
        callback.apply(toolChoice.liveFunctionToolChoiceParam().get())
}
