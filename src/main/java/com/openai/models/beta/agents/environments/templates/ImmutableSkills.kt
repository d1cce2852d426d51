/*
 * Maps a skill param list through toImmutable, returning it under the read-only List type.
 */
package com.openai.models.beta.agents.environments.templates

import com.openai.core.toImmutable
import com.openai.models.beta.agents.HostedSkillParam

private object ImmutableSkills : Function1<List<HostedSkillParam>, List<HostedSkillParam>> {

    override fun invoke(it: List<HostedSkillParam>) = it.toImmutable()
}
