/*
 * Validates each DecisionTrigger in list order; an empty list makes no calls.
 */
package com.openai.models.live

internal object TriggersValidateLambda : Function1<List<DecisionTrigger>, Unit> {
  override fun invoke(it: List<DecisionTrigger>) = it.forEach { it.validate() }
}
