/*
 * Calls validate on each skill param in order; a throw stops the remaining checks.
 */
package com.openai.models.beta.agents.environments.templates

import com.openai.models.beta.agents.HostedSkillParam

internal object BodyValidateSkills : (List<HostedSkillParam>) -> Unit {

    override fun invoke(it: List<HostedSkillParam>) {
        it.forEach { it.validate() }
    }
}
