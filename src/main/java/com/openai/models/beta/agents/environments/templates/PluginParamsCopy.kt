/*
 * Copies plugin params into a new MutableList; an empty input gives an empty copy.
 */
package com.openai.models.beta.agents.environments.templates

import com.openai.models.beta.agents.HostedPluginParam

private object PluginParamsCopy : Function1<List<HostedPluginParam>, MutableList<HostedPluginParam>> {

    override fun invoke(it: List<HostedPluginParam>) = it.toMutableList()
}
