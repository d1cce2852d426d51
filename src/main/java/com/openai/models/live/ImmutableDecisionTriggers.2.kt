/*
 * Returns the given DecisionTrigger list as converted by the core toImmutable helper.
 */
package com.openai.models.live

import com.openai.core.toImmutable

internal object ImmutableDecisionTriggers : (List<DecisionTrigger>) -> List<DecisionTrigger> {

    override fun invoke(it: List<DecisionTrigger>) = it.toImmutable()
}
