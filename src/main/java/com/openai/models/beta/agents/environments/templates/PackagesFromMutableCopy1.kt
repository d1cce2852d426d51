/*
 * Copies a string list into a new mutable list, leaving the input unchanged.
 */
package com.openai.models.beta.agents.environments.templates

internal object PackagesFromMutableCopy1 : (List<String>) -> MutableList<String> {

    override fun invoke(it: List<String>) = it.toMutableList()
}
