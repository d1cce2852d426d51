/*
 * Singleton function that copies the given string list into a new mutable list.
 */
package com.openai.models.beta.agents.environments.templates

internal object PackagesFromThirdCopy : (List<String>) -> List<String> by { it.toMutableList() }
