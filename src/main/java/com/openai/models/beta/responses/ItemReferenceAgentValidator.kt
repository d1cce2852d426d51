/*
 * Checks an ItemReference Agent by calling its validate method, returning Unit.
 */
package com.openai.models.beta.responses

private object ItemReferenceAgentValidator :
    (BetaResponseInputItem.ItemReference.Agent) -> Unit {

    override fun invoke(it: BetaResponseInputItem.ItemReference.Agent) {
        it.validate()
    }
}
