package com.openai.models.live

import com.openai.core.JsonValue
import java.util.function.Function

private class LiveSpecificComputerCallback<T>(private val callback: Function<JsonValue, T>) :
    (ResponsesDelegationUpdateConfig.ToolChoice) -> T {

    /**
     * The get() throws NoSuchElementException when the computer variant isn't set.
     */
    override fun invoke(toolChoice: ResponsesDelegationUpdateConfig.ToolChoice): T =
        callback.apply(toolChoice.liveSpecificComputerParam().get())
}
