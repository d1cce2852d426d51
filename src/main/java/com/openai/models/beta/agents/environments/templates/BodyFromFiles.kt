/*
 * Builds a new mutable list holding the same file param objects; the list is new, but each element
 * is shared with the input.
 */
package com.openai.models.beta.agents.environments.templates

import com.openai.models.beta.agents.HostedEnvironmentFileParam

internal object BodyFromFiles : (List<HostedEnvironmentFileParam>) -> List<HostedEnvironmentFileParam> {

    override fun invoke(it: List<HostedEnvironmentFileParam>): List<HostedEnvironmentFileParam> =
        it.toMutableList()
}
