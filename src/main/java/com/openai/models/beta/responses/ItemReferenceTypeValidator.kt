/*
 * Checks an ItemReference Type by calling its validate method, returning Unit.
 */
package com.openai.models.beta.responses

private object ItemReferenceTypeValidator :
    (BetaResponseInputItem.ItemReference.Type) -> Unit {

    override fun invoke(it: BetaResponseInputItem.ItemReference.Type) {
        it.validate()
    }
}
