/*
 * Calls validate on each InitialItem in list order; an empty list passes with no calls.
 */
package com.openai.models.live

internal object InitialItemsValidateLambda : Function1<List<InitialItem>, Unit> {
  override fun invoke(it: List<InitialItem>) = it.forEach { it.validate() }
}
