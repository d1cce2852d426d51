/*
 * Calls validate on each plugin param in order; a throw stops the remaining checks.
 */
package com.openai.models.beta.agents.environments.templates

import com.openai.models.beta.agents.HostedPluginParam

internal object BodyValidatePlugins : (List<HostedPluginParam>) -> Unit {

    override fun invoke(it: List<HostedPluginParam>) {
        it.forEach { it.validate() }
    }
}
