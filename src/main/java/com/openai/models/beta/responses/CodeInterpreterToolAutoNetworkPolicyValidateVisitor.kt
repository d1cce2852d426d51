/*
 * Validates a code interpreter network policy by visiting whichever variant it holds and calling
 * that variant's own validate method. The allowlist form and the disabled form are handled the
 * same way, each checked only by its own validate.
 */
package com.openai.models.beta.responses

import com.openai.models.beta.responses.BetaResponseToolSearchOutputItemParam.Tool.CodeInterpreter

private class CodeInterpreterToolAutoNetworkPolicyValidateVisitor :
    CodeInterpreter.Container.CodeInterpreterToolAuto.NetworkPolicy.Visitor<Unit> {

    override fun visitAllowlist(allowlist: BetaContainerNetworkPolicyAllowlist) {
        allowlist.validate()
    }

    override fun visitDisabled(disabled: BetaContainerNetworkPolicyDisabled) {
        disabled.validate()
    }
}
