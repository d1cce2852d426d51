/*
 * Returns a new mutable copy of a string list, typed as read-only List.
 */
package com.openai.models.beta.agents.environments.templates

private object FromStringsCopy : (List<String>) -> List<String> by { it.toMutableList() }
