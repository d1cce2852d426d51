package com.openai.models.live

import com.openai.core.JsonValue
import java.util.function.Function

private class OnLiveSpecificProgrammaticToolCallingParamCallback(
    private val callback: Function<JsonValue, *>
) : (ResponsesDelegationUpdateConfig.ToolChoice) -> Any? {

    /**
     * The get() throws NoSuchElementException if this choice holds another variant, so call it only on
     * the programmatic tool calling variant.
     */
    override fun invoke(value: ResponsesDelegationUpdateConfig.ToolChoice): Any? =
        callback.apply(value.liveSpecificProgrammaticToolCallingParam().get())
}
