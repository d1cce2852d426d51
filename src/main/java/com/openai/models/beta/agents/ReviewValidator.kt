/*
 * Function object that checks a Review by calling its own validate.
 */
package com.openai.models.beta.agents

internal object ReviewValidator : (AgentSession.Review) -> Unit {

    override fun invoke(review: AgentSession.Review) {
        review.validate()
    }
}
