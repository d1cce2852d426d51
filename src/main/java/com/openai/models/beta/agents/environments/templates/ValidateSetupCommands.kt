/*
 * Calls validate on every setup command param in order; an exception from one skips the rest.
 */
package com.openai.models.beta.agents.environments.templates

import com.openai.models.beta.agents.SetupCommandParam

private object ValidateSetupCommands :
    Function1<List<SetupCommandParam>, Unit> {

    override fun invoke(it: List<SetupCommandParam>) = it.forEach { param -> param.validate() }
}
