/*
 * Copies the strings into a new mutable list; an empty input gives an empty list.
 */
package com.openai.models.beta.agents.environments.templates

internal object BodyFromCapabilityDirectories : (List<String>) -> List<String> {

    override fun invoke(it: List<String>): List<String> =
        it.toMutableList()
}
