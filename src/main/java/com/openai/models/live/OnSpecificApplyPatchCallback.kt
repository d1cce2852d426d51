package com.openai.models.live

import com.openai.core.JsonValue
import java.util.function.Function

private class OnSpecificApplyPatchCallback(
    private val callback: Function<JsonValue, *>
) : (ResponsesDelegationUpdateConfig.ToolChoice) -> Any? {

    /**
     * The get() throws NoSuchElementException unless this choice is the apply patch variant.
     */
    override fun invoke(value: ResponsesDelegationUpdateConfig.ToolChoice): Any? =
        callback.apply(value.specificApplyPatch().get())
}
