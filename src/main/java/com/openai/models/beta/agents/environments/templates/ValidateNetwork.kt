/*
 * Calls validate on a Network value, letting any thrown exception reach the caller.
 */
package com.openai.models.beta.agents.environments.templates

private object ValidateNetwork : Function1<TemplateUpdateParams.Network, Unit> {

    override fun invoke(it: TemplateUpdateParams.Network) {
        it.validate()
    }
}
