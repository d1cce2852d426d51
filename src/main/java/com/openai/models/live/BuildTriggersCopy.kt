/*
 * A function object that passes a DecisionTrigger list through toImmutable and returns the result.
 */
package com.openai.models.live

import com.openai.core.toImmutable

internal object BuildTriggersCopy : Function1<List<DecisionTrigger>, List<DecisionTrigger>> {
  override fun invoke(it: List<DecisionTrigger>) = it.toImmutable()
}
