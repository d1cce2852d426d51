/*
 * Returns a new mutable copy of a string list, typed as List.
 */
package com.openai.models.beta.agents.environments.templates

private object NpmPackagesCopy : (List<String>) -> List<String> by { it.toMutableList() }
