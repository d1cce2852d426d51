/*
 * Singleton function returning a new mutable list copy of the given strings.
 */
package com.openai.models.beta.agents.environments.templates

internal object PackagesNpmCopy : (List<String>) -> List<String> by { it.toMutableList() }
