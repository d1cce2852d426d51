/*
 * Validates every file param in list order; the first exception stops the loop, and empty lists
 * pass.
 */
package com.openai.models.beta.agents.environments.templates

import com.openai.models.beta.agents.HostedEnvironmentFileParam

private object ValidateFiles :
    Function1<List<HostedEnvironmentFileParam>, Unit> {

    override fun invoke(it: List<HostedEnvironmentFileParam>) = it.forEach { param -> param.validate() }
}
