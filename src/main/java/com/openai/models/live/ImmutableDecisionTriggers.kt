/*
 * Passes a DecisionTrigger list through the core toImmutable helper and returns the result only as
 * a read-only List.
 */
package com.openai.models.live

import com.openai.core.toImmutable

private object ImmutableDecisionTriggers : (List<DecisionTrigger>) -> List<DecisionTrigger> {

    override fun invoke(it: List<DecisionTrigger>): List<DecisionTrigger> =
        it.toImmutable()
}
