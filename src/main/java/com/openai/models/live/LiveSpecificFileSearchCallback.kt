package com.openai.models.live

import com.openai.core.JsonValue
import java.util.function.Function

private class LiveSpecificFileSearchCallback<T>(private val callback: Function<JsonValue, T>) :
    (ResponsesDelegationUpdateConfig.ToolChoice) -> T {

    /**
     * The file-search variant must be present, or get() throws.
     */
    override fun invoke(toolChoice: ResponsesDelegationUpdateConfig.ToolChoice): T =
        callback.apply(toolChoice.liveSpecificFileSearchParam().get())
}
