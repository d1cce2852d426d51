/*
 * Singleton function copying a string list, so the input and result change independently.
 */
package com.openai.models.beta.agents.environments.templates

internal object PackagesSystemCopy : (List<String>) -> List<String> by { it.toMutableList() }
