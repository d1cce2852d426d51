/*
 * Delegates checking of the desktop setting to its own validate method.
 */
package com.openai.models.beta.agents.environments.templates

internal object BodyValidateDesktop : (TemplateCreateParams.Desktop) -> Unit {

    override fun invoke(it: TemplateCreateParams.Desktop) {
        it.validate()
    }
}
