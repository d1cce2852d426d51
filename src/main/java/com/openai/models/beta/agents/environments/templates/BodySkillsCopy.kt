/*
 * Copies skill params into a new mutable list; the element objects are shared, not duplicated.
 */
package com.openai.models.beta.agents.environments.templates

import com.openai.models.beta.agents.HostedSkillParam

internal object BodySkillsCopy : (List<HostedSkillParam>) -> List<HostedSkillParam> {

    override fun invoke(it: List<HostedSkillParam>): List<HostedSkillParam> = it.toMutableList()
}
