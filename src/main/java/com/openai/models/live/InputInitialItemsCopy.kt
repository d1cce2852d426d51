/*
 * Returns a new mutable copy of an InitialItem list, typed as a read-only List.
 */
package com.openai.models.live

internal object InputInitialItemsCopy : Function1<List<InitialItem>, List<InitialItem>> {
  override fun invoke(it: List<InitialItem>) = it.toMutableList()
}
