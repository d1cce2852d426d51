/*
 * Delegates checking of the network setting to its own validate method.
 */
package com.openai.models.beta.agents.environments.templates

internal object BodyValidateNetwork : (TemplateCreateParams.Network) -> Unit {

    override fun invoke(it: TemplateCreateParams.Network) {
        it.validate()
    }
}
