/*
 * Copies a file list with toMutableList, so the result is a separate list.
 */
package com.openai.models.beta.agents.environments.templates

private object FromFilesCopy : (List<EnvironmentTemplate.File>) -> List<EnvironmentTemplate.File> by
    {
        it.toMutableList()
    }
