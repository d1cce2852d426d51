package com.openai.models.live

/**
 * Applies the callback to the live specific programmatic tool calling param of the given
 * [ResponsesDelegationConfig.ToolChoice], which must be set.
 */
@Suppress("DEPRECATION")
internal class LiveSpecificProgrammaticToolCallingLambda(
  private val callback: java.util.function.Function<Any, Any>
) : Function1<ResponsesDelegationConfig.ToolChoice, Any?> {

  /**
   * The get() throws NoSuchElementException when the specific programmatic tool calling param is unset,
   * before the callback runs.
   */
  override fun invoke(value: ResponsesDelegationConfig.ToolChoice): Any? =
    callback.apply(value.liveSpecificProgrammaticToolCallingParam().get())
}
