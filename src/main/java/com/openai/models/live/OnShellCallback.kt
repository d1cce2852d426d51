package com.openai.models.live

import java.util.function.Function

/**
 * Callback gets a typed Shell; NoSuchElementException if shell is null.
 */
private class OnShellCallback<out T>(
    private val callback: Function<in ResponsesDelegationUpdateConfig.Tool.Shell, out T>,
) : (ResponsesDelegationUpdateConfig.Tool) -> T {

    override fun invoke(value: ResponsesDelegationUpdateConfig.Tool): T = callback.apply(value.shell().get())
}
