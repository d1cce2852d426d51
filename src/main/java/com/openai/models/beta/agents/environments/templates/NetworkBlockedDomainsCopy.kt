/*
 * Singleton function returning a fresh mutable copy, so later edits leave the input untouched.
 */
package com.openai.models.beta.agents.environments.templates

internal object NetworkBlockedDomainsCopy : (List<String>) -> List<String> by { it.toMutableList() }
