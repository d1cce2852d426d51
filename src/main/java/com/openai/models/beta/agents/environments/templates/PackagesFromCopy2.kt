/*
 * Returns a fresh mutable copy of a string list, typed as List.
 */
package com.openai.models.beta.agents.environments.templates

private object PackagesFromCopy2 : (List<String>) -> List<String> by { it.toMutableList() }
