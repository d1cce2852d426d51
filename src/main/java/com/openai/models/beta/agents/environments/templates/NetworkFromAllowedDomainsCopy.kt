/*
 * Singleton function that copies a string list with toMutableList into a new list.
 */
package com.openai.models.beta.agents.environments.templates

internal object NetworkFromAllowedDomainsCopy : (List<String>) -> List<String> by { it.toMutableList() }
