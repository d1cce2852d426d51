/*
 * Function object that hands a list of hosted environment file params to the core toImmutable
 * helper and returns whatever it gives back.
 */
package com.openai.models.beta.agents.environments.templates

import com.openai.core.toImmutable
import com.openai.models.beta.agents.HostedEnvironmentFileParam

internal object BodyBuildFiles : (List<HostedEnvironmentFileParam>) -> List<HostedEnvironmentFileParam> {

    override fun invoke(it: List<HostedEnvironmentFileParam>): List<HostedEnvironmentFileParam> =
        it.toImmutable()
}
