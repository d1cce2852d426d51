/*
 * Returns a new mutable copy of a string list, made with toMutableList.
 */
package com.openai.models.beta.agents.environments.templates

private object AllowedDomainsCopy : (List<String>) -> List<String> by { it.toMutableList() }
