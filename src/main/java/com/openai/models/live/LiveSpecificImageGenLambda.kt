package com.openai.models.live

/**
 * Applies the callback to the live specific image generation param of the given
 * [ResponsesDelegationConfig.ToolChoice], which must be set.
 */
@Suppress("DEPRECATION")
internal class LiveSpecificImageGenLambda(
  private val callback: java.util.function.Function<Any, Any>
) : Function1<ResponsesDelegationConfig.ToolChoice, Any?> {

  /**
   * The get() throws NoSuchElementException if the specific image generation param is unset, so the
   * callback never runs.
   */
  override fun invoke(value: ResponsesDelegationConfig.ToolChoice): Any? =
    callback.apply(value.liveSpecificImageGenParam().get())
}
