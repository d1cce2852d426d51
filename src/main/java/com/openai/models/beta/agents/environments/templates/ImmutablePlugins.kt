/*
 * Turns a plugin param list into a List through toImmutable; callers see only the read-only List
 * interface.
 */
package com.openai.models.beta.agents.environments.templates

import com.openai.core.toImmutable
import com.openai.models.beta.agents.HostedPluginParam

private object ImmutablePlugins : Function1<List<HostedPluginParam>, List<HostedPluginParam>> {

    override fun invoke(it: List<HostedPluginParam>) = it.toImmutable()
}
