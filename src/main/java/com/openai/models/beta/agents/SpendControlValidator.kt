/*
 * Function object that checks a SpendControl by calling its own validate.
 */
package com.openai.models.beta.agents

internal object SpendControlValidator : (AgentSession.SpendControl) -> Unit {

    override fun invoke(spendControl: AgentSession.SpendControl) {
        spendControl.validate()
    }
}
