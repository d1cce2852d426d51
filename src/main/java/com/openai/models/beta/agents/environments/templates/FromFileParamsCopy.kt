/*
 * Builds a separate MutableList from the file params; adding or removing entries leaves the input
 * unchanged.
 */
package com.openai.models.beta.agents.environments.templates

import com.openai.models.beta.agents.HostedEnvironmentFileParam

private object FromFileParamsCopy :
    Function1<List<HostedEnvironmentFileParam>, MutableList<HostedEnvironmentFileParam>> {

    override fun invoke(it: List<HostedEnvironmentFileParam>) = it.toMutableList()
}
