/*
 * Copies a DecisionTrigger list into a new mutable list, separate from the caller's list.
 */
package com.openai.models.live

internal object FromTriggersCopy : Function1<List<DecisionTrigger>, List<DecisionTrigger>> {
  override fun invoke(it: List<DecisionTrigger>) = it.toMutableList()
}
