/*
 * Copies the directory strings into a new mutable list of the same order.
 */
package com.openai.models.beta.agents.environments.templates

internal object BodyCapabilityDirectoriesCopy : (List<String>) -> List<String> {

    override fun invoke(it: List<String>): List<String> = it.toMutableList()
}
