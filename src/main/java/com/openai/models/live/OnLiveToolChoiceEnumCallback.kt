package com.openai.models.live

import java.util.function.Function

private class OnLiveToolChoiceEnumCallback(
    private val callback:
        Function<ResponsesDelegationUpdateConfig.ToolChoice.LiveToolChoiceEnum, *>
) : (ResponsesDelegationUpdateConfig.ToolChoice) -> Any? {

    /**
     * The get() throws NoSuchElementException unless this choice holds the tool choice enum.
     */
    override fun invoke(value: ResponsesDelegationUpdateConfig.ToolChoice): Any? =
        callback.apply(value.liveToolChoiceEnum().get())
}
