/*
 * Returns a new mutable copy of an InitialItem list, so later edits to the copy leave the input
 * unchanged.
 */
package com.openai.models.live

internal object FromInitialItemsCopy : Function1<List<InitialItem>, List<InitialItem>> {
  override fun invoke(it: List<InitialItem>) = it.toMutableList()
}
