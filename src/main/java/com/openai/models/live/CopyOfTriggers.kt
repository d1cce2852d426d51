/*
 * Copies a DecisionTrigger list into a new mutable list whose elements are shared.
 */
package com.openai.models.live

internal object CopyOfTriggers : (List<DecisionTrigger>) -> List<DecisionTrigger> {

    override fun invoke(it: List<DecisionTrigger>) = it.toMutableList()
}
