/*
 * Copies a string list into a new mutable list with toMutableList.
 */
package com.openai.models.beta.agents.environments.templates

private object PackagesFromCopy1 : (List<String>) -> List<String> by { it.toMutableList() }
