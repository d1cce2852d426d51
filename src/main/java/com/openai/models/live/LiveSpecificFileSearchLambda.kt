package com.openai.models.live

/**
 * Applies the callback to the live specific file search param of the given
 * [ResponsesDelegationConfig.ToolChoice], which must be set.
 */
@Suppress("DEPRECATION")
internal class LiveSpecificFileSearchLambda(
  private val callback: java.util.function.Function<Any, Any>
) : Function1<ResponsesDelegationConfig.ToolChoice, Any?> {

  /**
   * The get() throws NoSuchElementException when the specific file search param is unset, before the
   * callback runs.
   */
  override fun invoke(value: ResponsesDelegationConfig.ToolChoice): Any? =
    callback.apply(value.liveSpecificFileSearchParam().get())
}
