/*
 * Copies the given decision triggers into a new mutable list, keeping their order.
 */
package com.openai.models.live.sessions

import com.openai.models.live.DecisionTrigger

private object BuilderTriggersCopy : (List<DecisionTrigger>) -> List<DecisionTrigger>? {

    override fun invoke(it: List<DecisionTrigger>): List<DecisionTrigger>? = it.toMutableList()
}
