/*
 * Copies skill params into a fresh MutableList whose later changes do not affect the input.
 */
package com.openai.models.beta.agents.environments.templates

import com.openai.models.beta.agents.HostedSkillParam

private object FromSkillParamsCopy : Function1<List<HostedSkillParam>, MutableList<HostedSkillParam>> {

    override fun invoke(it: List<HostedSkillParam>) = it.toMutableList()
}
