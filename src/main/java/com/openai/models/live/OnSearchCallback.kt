package com.openai.models.live

import com.openai.core.JsonValue
import java.util.function.Function

/**
 * Throws NoSuchElementException if search is null; use only for that variant.
 */
private class OnSearchCallback<out T>(
    private val callback: Function<in JsonValue, out T>,
) : (ResponsesDelegationUpdateConfig.Tool) -> T {

    override fun invoke(value: ResponsesDelegationUpdateConfig.Tool): T = callback.apply(value.search().get())
}
