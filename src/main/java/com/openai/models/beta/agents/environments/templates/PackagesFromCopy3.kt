/*
 * Copies a string list with toMutableList into a separate mutable list.
 */
package com.openai.models.beta.agents.environments.templates

private object PackagesFromCopy3 : (List<String>) -> List<String> by { it.toMutableList() }
