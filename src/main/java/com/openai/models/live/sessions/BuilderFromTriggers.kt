/*
 * Returns a new mutable list holding the given decision triggers in their original order.
 */
package com.openai.models.live.sessions

import com.openai.models.live.DecisionTrigger

private object BuilderFromTriggers : (List<DecisionTrigger>) -> List<DecisionTrigger>? {

    override fun invoke(it: List<DecisionTrigger>): List<DecisionTrigger>? = it.toMutableList()
}
