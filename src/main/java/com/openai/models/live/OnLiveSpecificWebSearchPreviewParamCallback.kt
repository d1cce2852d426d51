package com.openai.models.live

import com.openai.core.JsonValue
import java.util.function.Function

private class OnLiveSpecificWebSearchPreviewParamCallback(
    private val callback: Function<JsonValue, *>
) : (ResponsesDelegationUpdateConfig.ToolChoice) -> Any? {

    /**
     * The get() throws NoSuchElementException unless this choice is the web search preview variant.
     */
    override fun invoke(value: ResponsesDelegationUpdateConfig.ToolChoice): Any? =
        callback.apply(value.liveSpecificWebSearchPreviewParam().get())
}
