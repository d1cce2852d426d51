package com.openai.models.live

import com.openai.core.JsonValue
import java.util.function.Function

/**
 * Passes the apply-patch variant on; the get() throws if it is unset.
 */
private class SpecificApplyPatchHandler(
    private val callback: Function<JsonValue, Any?>,
) : Function1<ResponsesDelegationConfig.ToolChoice, Any?> {
    override fun invoke(value: ResponsesDelegationConfig.ToolChoice): Any? =
        callback.apply(value.specificApplyPatch().get())
}
