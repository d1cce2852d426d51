/*
 * Unwraps the web-search-preview variant with get() before calling the callback, whose result
 * passes straight back, so that variant must be set first.
 */
package com.openai.models.live

import com.openai.core.JsonValue
import java.util.function.Function

private class LiveSpecificWebSearchPreviewParamHandler(
    private val callback: Function<JsonValue, Any?>,
) : Function1<ResponsesDelegationConfig.ToolChoice, Any?> {
    override fun invoke(value: ResponsesDelegationConfig.ToolChoice): Any? =
        callback.apply(value.liveSpecificWebSearchPreviewParam().get())
}
