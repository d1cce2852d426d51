/*
 * Validates each plugin param in order, stopping at the first exception; empty lists do nothing.
 */
package com.openai.models.beta.agents.environments.templates

import com.openai.models.beta.agents.HostedPluginParam

private object ValidatePlugins :
    Function1<List<HostedPluginParam>, Unit> {

    override fun invoke(it: List<HostedPluginParam>) = it.forEach { param -> param.validate() }
}
