/*
 * Copies skill params into a new MutableList that can be changed without touching the input.
 */
package com.openai.models.beta.agents.environments.templates

import com.openai.models.beta.agents.HostedSkillParam

private object SkillParamsCopy : Function1<List<HostedSkillParam>, MutableList<HostedSkillParam>> {

    override fun invoke(it: List<HostedSkillParam>) = it.toMutableList()
}
