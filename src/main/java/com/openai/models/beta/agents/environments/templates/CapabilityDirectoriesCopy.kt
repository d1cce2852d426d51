/*
 * Copies a string list into a new mutable list, typed as read-only List.
 */
package com.openai.models.beta.agents.environments.templates

private object CapabilityDirectoriesCopy : (List<String>) -> List<String> by { it.toMutableList() }
