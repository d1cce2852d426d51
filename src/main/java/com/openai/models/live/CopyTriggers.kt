/*
 * Builds a new MutableList with the same DecisionTrigger elements, which are shared rather than
 * copied themselves.
 */
package com.openai.models.live

private object CopyTriggers : (List<DecisionTrigger>) -> MutableList<DecisionTrigger> {

    override fun invoke(it: List<DecisionTrigger>): MutableList<DecisionTrigger> =
        it.toMutableList()
}
