/*
 * Singleton function returning a separate mutable copy of the given string list, order preserved.
 */
package com.openai.models.beta.agents.environments.templates

internal object PackagesFromSecondCopy : (List<String>) -> List<String> by { it.toMutableList() }
