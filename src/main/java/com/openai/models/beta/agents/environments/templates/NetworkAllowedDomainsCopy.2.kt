/*
 * Singleton function that copies a string list into a new, separate mutable list.
 */
package com.openai.models.beta.agents.environments.templates

internal object NetworkAllowedDomainsCopy : (List<String>) -> List<String> by { it.toMutableList() }
