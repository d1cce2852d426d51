package com.openai.models.live

import com.openai.core.JsonValue
import java.util.function.Function

private class OnSpecificShellCallback(private val callback: Function<JsonValue, *>) :
    (ResponsesDelegationUpdateConfig.ToolChoice) -> Any? {

    /**
     * The get() throws NoSuchElementException unless this choice is the shell variant.
     */
    override fun invoke(value: ResponsesDelegationUpdateConfig.ToolChoice): Any? =
        callback.apply(value.specificShell().get())
}
