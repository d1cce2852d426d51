/*
 * Copies a list of files into a new mutable list, typed as List.
 */
package com.openai.models.beta.agents.environments.templates

private object FilesCopy : (List<EnvironmentTemplate.File>) -> List<EnvironmentTemplate.File> by {
    it.toMutableList()
}
