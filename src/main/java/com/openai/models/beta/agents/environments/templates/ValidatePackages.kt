/*
 * Calls validate on a Packages value; any exception propagates to the caller.
 */
package com.openai.models.beta.agents.environments.templates

private object ValidatePackages : Function1<TemplateUpdateParams.Packages, Unit> {

    override fun invoke(it: TemplateUpdateParams.Packages) {
        it.validate()
    }
}
