/*
 * Exposes toImmutable from com.openai.core as a function object that takes a list of hosted
 * plugins.
 */
package com.openai.models.beta.agents.environments.templates

import com.openai.core.toImmutable
import com.openai.models.beta.agents.HostedPlugin

private object ToImmutableHostedPlugins : (List<HostedPlugin>) -> List<HostedPlugin> by
    { it.toImmutable() }
