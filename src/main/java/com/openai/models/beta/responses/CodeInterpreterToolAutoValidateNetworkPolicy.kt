/*
 * A function object that validates a code interpreter network policy by calling the policy's own
 * validate method, and returns nothing.
 */
package com.openai.models.beta.responses

import com.openai.models.beta.responses.BetaResponseToolSearchOutputItemParam.Tool.CodeInterpreter

private object CodeInterpreterToolAutoValidateNetworkPolicy :
    (CodeInterpreter.Container.CodeInterpreterToolAuto.NetworkPolicy) -> Unit {

    override fun invoke(t: CodeInterpreter.Container.CodeInterpreterToolAuto.NetworkPolicy) {
        t.validate()
    }
}
