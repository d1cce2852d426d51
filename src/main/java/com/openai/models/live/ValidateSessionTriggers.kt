/*
 * Validates each DecisionTrigger in list order, so an empty list passes, and if one trigger's
 * validate throws, the triggers after it are never checked.
 */
package com.openai.models.live

private object ValidateSessionTriggers : (List<DecisionTrigger>) -> Unit {

    override fun invoke(it: List<DecisionTrigger>) {
        it.forEach { it.validate() }
    }
}
