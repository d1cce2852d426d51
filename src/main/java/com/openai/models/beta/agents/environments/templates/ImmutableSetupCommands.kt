/*
 * Passes setup command params to toImmutable and exposes the outcome only as a read-only List
 * type.
 */
package com.openai.models.beta.agents.environments.templates

import com.openai.core.toImmutable
import com.openai.models.beta.agents.SetupCommandParam

private object ImmutableSetupCommands : Function1<List<SetupCommandParam>, List<SetupCommandParam>> {

    override fun invoke(it: List<SetupCommandParam>) = it.toImmutable()
}
