/*
 * Function object that returns the core toImmutable helper's result for a list of hosted skill
 * params.
 */
package com.openai.models.beta.agents.environments.templates

import com.openai.core.toImmutable
import com.openai.models.beta.agents.HostedSkillParam

internal object BodyBuildSkills : (List<HostedSkillParam>) -> List<HostedSkillParam> {

    override fun invoke(it: List<HostedSkillParam>): List<HostedSkillParam> = it.toImmutable()
}
