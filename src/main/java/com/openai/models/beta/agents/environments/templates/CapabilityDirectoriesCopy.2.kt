/*
 * Copies a string list into a new MutableList that can change on its own.
 */
package com.openai.models.beta.agents.environments.templates

private object TemplateCapabilityDirectoriesCopy : Function1<List<String>, MutableList<String>> {

    override fun invoke(it: List<String>) = it.toMutableList()
}
