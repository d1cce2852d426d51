/*
 * Calls validate on each file param in list order; if one throws, later ones go unchecked.
 */
package com.openai.models.beta.agents.environments.templates

import com.openai.models.beta.agents.HostedEnvironmentFileParam

internal object BodyValidateFiles : (List<HostedEnvironmentFileParam>) -> Unit {

    override fun invoke(it: List<HostedEnvironmentFileParam>) {
        it.forEach { it.validate() }
    }
}
