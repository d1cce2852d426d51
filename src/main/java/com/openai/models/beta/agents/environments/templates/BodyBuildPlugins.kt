/*
 * Function object that returns the core toImmutable helper's result for a list of hosted plugin
 * params.
 */
package com.openai.models.beta.agents.environments.templates

import com.openai.core.toImmutable
import com.openai.models.beta.agents.HostedPluginParam

internal object BodyBuildPlugins : (List<HostedPluginParam>) -> List<HostedPluginParam> {

    override fun invoke(it: List<HostedPluginParam>): List<HostedPluginParam> =
        it.toImmutable()
}
