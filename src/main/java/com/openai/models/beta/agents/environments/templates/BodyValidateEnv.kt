/*
 * Delegates checking of the env setting to its own validate method.
 */
package com.openai.models.beta.agents.environments.templates

internal object BodyValidateEnv : (TemplateCreateParams.Env) -> Unit {

    override fun invoke(it: TemplateCreateParams.Env) {
        it.validate()
    }
}
