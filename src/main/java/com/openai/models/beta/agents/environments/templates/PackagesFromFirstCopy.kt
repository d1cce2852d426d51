/*
 * Singleton function that copies a string list; an empty input gives an empty copy.
 */
package com.openai.models.beta.agents.environments.templates

internal object PackagesFromFirstCopy : (List<String>) -> List<String> by { it.toMutableList() }
