/*
 * Returns a fresh mutable copy of a hosted plugin list, typed as List.
 */
package com.openai.models.beta.agents.environments.templates

import com.openai.models.beta.agents.HostedPlugin

private object FromHostedPluginsCopy : (List<HostedPlugin>) -> List<HostedPlugin> by { it.toMutableList() }
