/*
 * Copies the allowed domain strings into a new mutable list.
 */
package com.openai.models.beta.agents.environments.templates

internal object NetworkAllowedDomainsCopy : (List<String>) -> List<String> {

    override fun invoke(it: List<String>): List<String> = it.toMutableList()
}
