/*
 * Returns a fresh mutable copy of a list of skills, typed as List.
 */
package com.openai.models.beta.agents.environments.templates

private object SkillsCopy : (List<EnvironmentTemplate.Skill>) -> List<EnvironmentTemplate.Skill> by
    {
        it.toMutableList()
    }
