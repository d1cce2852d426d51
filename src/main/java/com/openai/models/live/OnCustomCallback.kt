package com.openai.models.live

import com.openai.core.JsonValue
import java.util.function.Function

/**
 * Throws NoSuchElementException if custom is null; use only for that variant.
 */
private class OnCustomCallback<out T>(
    private val callback: Function<in JsonValue, out T>,
) : (ResponsesDelegationUpdateConfig.Tool) -> T {

    override fun invoke(value: ResponsesDelegationUpdateConfig.Tool): T = callback.apply(value.custom().get())
}
