/*
 * Copies a list of skills into a new mutable list with toMutableList.
 */
package com.openai.models.beta.agents.environments.templates

private object FromSkillsCopy : (List<EnvironmentTemplate.Skill>) -> List<EnvironmentTemplate.Skill> by
    { it.toMutableList() }
