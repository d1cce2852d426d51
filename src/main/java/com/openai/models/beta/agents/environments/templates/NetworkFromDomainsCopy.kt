/*
 * Copies a string list with toMutableList, so later changes to it stay separate.
 */
package com.openai.models.beta.agents.environments.templates

private object NetworkFromDomainsCopy : (List<String>) -> List<String> by { it.toMutableList() }
