/*
 * Copies a list of HostedEnvironmentFileParam into a new MutableList; an empty input yields an
 * empty mutable list.
 */
package com.openai.models.beta.agents.environments.templates

import com.openai.models.beta.agents.HostedEnvironmentFileParam

private object FileParamsCopy : Function1<List<HostedEnvironmentFileParam>, MutableList<HostedEnvironmentFileParam>> {

    override fun invoke(it: List<HostedEnvironmentFileParam>) = it.toMutableList()
}
