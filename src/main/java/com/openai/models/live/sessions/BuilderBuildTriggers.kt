/*
 * Passes a list of decision triggers through toImmutable and returns that result as a nullable
 * list.
 */
package com.openai.models.live.sessions

import com.openai.core.toImmutable
import com.openai.models.live.DecisionTrigger

private object BuilderBuildTriggers : (List<DecisionTrigger>) -> List<DecisionTrigger>? {

    override fun invoke(it: List<DecisionTrigger>): List<DecisionTrigger>? = it.toImmutable()
}
