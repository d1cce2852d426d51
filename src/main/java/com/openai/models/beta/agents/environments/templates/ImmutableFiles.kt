/*
 * Hands file params to toImmutable and returns the result as a read-only List without mutating
 * methods.
 */
package com.openai.models.beta.agents.environments.templates

import com.openai.core.toImmutable
import com.openai.models.beta.agents.HostedEnvironmentFileParam

private object ImmutableFiles :
    Function1<List<HostedEnvironmentFileParam>, List<HostedEnvironmentFileParam>> {

    override fun invoke(it: List<HostedEnvironmentFileParam>) = it.toImmutable()
}
