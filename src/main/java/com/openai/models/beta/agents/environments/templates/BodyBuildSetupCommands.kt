/*
 * Function object that returns the core toImmutable helper's result for a list of setup command
 * params.
 */
package com.openai.models.beta.agents.environments.templates

import com.openai.core.toImmutable
import com.openai.models.beta.agents.SetupCommandParam

internal object BodyBuildSetupCommands : (List<SetupCommandParam>) -> List<SetupCommandParam> {

    override fun invoke(it: List<SetupCommandParam>): List<SetupCommandParam> =
        it.toImmutable()
}
