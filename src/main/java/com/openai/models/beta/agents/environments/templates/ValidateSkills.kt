/*
 * Validates each skill param in order; an empty list passes without any calls.
 */
package com.openai.models.beta.agents.environments.templates

import com.openai.models.beta.agents.HostedSkillParam

private object ValidateSkills : Function1<List<HostedSkillParam>, Unit> {

    override fun invoke(it: List<HostedSkillParam>) = it.forEach { param -> param.validate() }
}
