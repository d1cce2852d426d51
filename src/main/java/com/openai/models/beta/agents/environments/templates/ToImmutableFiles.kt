/*
 * Applies toImmutable from com.openai.core to a list of files, as a function object.
 */
package com.openai.models.beta.agents.environments.templates

import com.openai.core.toImmutable

private object ToImmutableFiles : (List<EnvironmentTemplate.File>) -> List<EnvironmentTemplate.File> by
    { it.toImmutable() }
