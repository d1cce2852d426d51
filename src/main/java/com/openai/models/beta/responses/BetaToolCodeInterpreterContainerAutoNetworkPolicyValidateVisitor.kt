package com.openai.models.beta.responses

import com.openai.models.beta.responses.BetaTool.CodeInterpreter.Container.CodeInterpreterToolAuto.NetworkPolicy

/**
 * Visitor over the two NetworkPolicy cases, allowlist and disabled, that calls validate on
 * whichever case the policy holds and returns Unit, so any failure comes only from that validate
 * call.
 */
class BetaToolCodeInterpreterContainerAutoNetworkPolicyValidateVisitor :
    NetworkPolicy.Visitor<Unit> {

    override fun visitAllowlist(allowlist: BetaContainerNetworkPolicyAllowlist) {
        allowlist.validate()
    }

    override fun visitDisabled(disabled: BetaContainerNetworkPolicyDisabled) {
        disabled.validate()
    }
}
