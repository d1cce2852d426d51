/*
 * Singleton function returning a new mutable list with the input's elements in order.
 */
package com.openai.models.beta.agents.environments.templates

internal object NetworkFromBlockedDomainsCopy : (List<String>) -> List<String> by { it.toMutableList() }
