/*
 * Copies setup command params into a new mutable list; the element objects are shared, not
 * duplicated.
 */
package com.openai.models.beta.agents.environments.templates

import com.openai.models.beta.agents.SetupCommandParam

internal object BodyFromSetupCommands : (List<SetupCommandParam>) -> List<SetupCommandParam> {

    override fun invoke(it: List<SetupCommandParam>): List<SetupCommandParam> =
        it.toMutableList()
}
