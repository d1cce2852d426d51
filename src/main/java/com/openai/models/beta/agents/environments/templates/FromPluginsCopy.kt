/*
 * Copies plugin params into a new MutableList; the element objects themselves are shared, not
 * cloned.
 */
package com.openai.models.beta.agents.environments.templates

import com.openai.models.beta.agents.HostedPluginParam

private object FromPluginsCopy : Function1<List<HostedPluginParam>, MutableList<HostedPluginParam>> {

    override fun invoke(it: List<HostedPluginParam>) = it.toMutableList()
}
