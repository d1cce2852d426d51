/*
 * Turns a Java Function on the code-interpreter JsonValue into a Kotlin function of a ToolChoice
 * holding that variant.
 */
package com.openai.models.live

import com.openai.core.JsonValue
import java.util.function.Function

private class LiveSpecificCodeInterpreterCallback<T>(
    private val callback: Function<JsonValue, T>
) : (ResponsesDelegationUpdateConfig.ToolChoice) -> T {

    override fun invoke(toolChoice: ResponsesDelegationUpdateConfig.ToolChoice): T =
        callback.apply(toolChoice.liveSpecificCodeInterpreterParam().get())
}
