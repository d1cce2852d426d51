/*
 * Delegates checking of the packages setting to its own validate method, returning nothing.
 */
package com.openai.models.beta.agents.environments.templates

internal object BodyValidatePackages : (TemplateCreateParams.Packages) -> Unit {

    override fun invoke(it: TemplateCreateParams.Packages) {
        it.validate()
    }
}
