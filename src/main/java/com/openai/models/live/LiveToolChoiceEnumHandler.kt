package com.openai.models.live

import java.util.function.Function

/**
 * Passes the enum variant to the callback; throws NoSuchElementException if it is unset.
 */
private class LiveToolChoiceEnumHandler(
    private val callback:
        Function<ResponsesDelegationConfig.ToolChoice.LiveToolChoiceEnum, Any?>,
) : Function1<ResponsesDelegationConfig.ToolChoice, Any?> {
    override fun invoke(value: ResponsesDelegationConfig.ToolChoice): Any? =
        callback.apply(value.liveToolChoiceEnum().get())
}
