/*
 * Calls validate on each setup command in order; an empty list performs no checks.
 */
package com.openai.models.beta.agents.environments.templates

import com.openai.models.beta.agents.SetupCommandParam

internal object BodyValidateSetupCommands : (List<SetupCommandParam>) -> Unit {

    override fun invoke(it: List<SetupCommandParam>) {
        it.forEach { it.validate() }
    }
}
