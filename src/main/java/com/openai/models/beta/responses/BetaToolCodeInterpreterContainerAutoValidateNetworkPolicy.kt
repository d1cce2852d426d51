package com.openai.models.beta.responses

import com.openai.models.beta.responses.BetaTool.CodeInterpreter.Container.CodeInterpreterToolAuto.NetworkPolicy

/**
 * Function object that calls validate on a NetworkPolicy and discards any outcome, since it
 * returns Unit.
 */
internal object BetaToolCodeInterpreterContainerAutoValidateNetworkPolicy :
    (NetworkPolicy) -> Unit {

    override fun invoke(it: NetworkPolicy) {
        it.validate()
    }
}
