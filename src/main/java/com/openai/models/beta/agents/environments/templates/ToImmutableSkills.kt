/*
 * Passes a list of skills through toImmutable from com.openai.core and returns the result.
 */
package com.openai.models.beta.agents.environments.templates

import com.openai.core.toImmutable

private object ToImmutableSkills : (List<EnvironmentTemplate.Skill>) -> List<EnvironmentTemplate.Skill> by
    { it.toImmutable() }
