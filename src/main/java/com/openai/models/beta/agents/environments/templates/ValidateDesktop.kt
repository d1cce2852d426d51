/*
 * Runs validate on a Desktop value; any exception it throws reaches the caller.
 */
package com.openai.models.beta.agents.environments.templates

private object ValidateDesktop : Function1<TemplateUpdateParams.Desktop, Unit> {

    override fun invoke(it: TemplateUpdateParams.Desktop) {
        it.validate()
    }
}
