/*
 * Calls validate on an Env value and returns Unit; failures propagate.
 */
package com.openai.models.beta.agents.environments.templates

private object ValidateEnv : Function1<TemplateUpdateParams.Env, Unit> {

    override fun invoke(it: TemplateUpdateParams.Env) {
        it.validate()
    }
}
