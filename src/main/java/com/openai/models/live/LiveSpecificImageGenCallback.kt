package com.openai.models.live

import com.openai.core.JsonValue
import java.util.function.Function

private class LiveSpecificImageGenCallback<T>(private val callback: Function<JsonValue, T>) :
    (ResponsesDelegationUpdateConfig.ToolChoice) -> T {

    /**
     * The get() throws NoSuchElementException unless the image-generation variant is set.
     */
    override fun invoke(toolChoice: ResponsesDelegationUpdateConfig.ToolChoice): T =
        callback.apply(toolChoice.liveSpecificImageGenParam().get())
}
