/*
 * Copies plugin params into a new mutable list; the element objects are shared, not duplicated.
 */
package com.openai.models.beta.agents.environments.templates

import com.openai.models.beta.agents.HostedPluginParam

internal object BodyPluginsCopy : (List<HostedPluginParam>) -> List<HostedPluginParam> {

    override fun invoke(it: List<HostedPluginParam>): List<HostedPluginParam> = it.toMutableList()
}
