/*
 * Validates each allowed caller in list order by calling its own validate method, and an empty
 * list passes without any call.
 */
package com.openai.models.beta.responses

import com.openai.models.beta.responses.BetaResponseToolSearchOutputItemParam.Tool.CodeInterpreter

private object CodeInterpreterValidateAllowedCallers :
    (List<CodeInterpreter.AllowedCaller>) -> Unit {

    override fun invoke(t: List<CodeInterpreter.AllowedCaller>) {
        for (caller in t) {
            caller.validate()
        }
    }
}
