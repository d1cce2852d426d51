package com.openai.models.live

import com.openai.core.JsonValue
import java.util.function.Function

/**
 * Passes the shell variant on; throws NoSuchElementException when it is null.
 */
private class SpecificShellHandler(private val callback: Function<JsonValue, Any?>) :
    Function1<ResponsesDelegationConfig.ToolChoice, Any?> {
    override fun invoke(value: ResponsesDelegationConfig.ToolChoice): Any? =
        callback.apply(value.specificShell().get())
}
