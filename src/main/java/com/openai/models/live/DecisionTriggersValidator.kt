/*
 * Validates each DecisionTrigger in list order; an exception from one skips all later triggers.
 */
package com.openai.models.live

internal object DecisionTriggersValidator : (List<DecisionTrigger>) -> Unit {

    override fun invoke(it: List<DecisionTrigger>) = it.forEach { it.validate() }
}
