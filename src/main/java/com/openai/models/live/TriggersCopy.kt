/*
 * Makes a new mutable copy of a DecisionTrigger list and returns it typed as List.
 */
package com.openai.models.live

internal object TriggersCopy : Function1<List<DecisionTrigger>, List<DecisionTrigger>> {
  override fun invoke(it: List<DecisionTrigger>) = it.toMutableList()
}
