/*
 * Returns a new mutable copy of a list of vault id strings.
 */
package com.openai.models.beta.agents

internal object VaultIdListCopy : (List<String>) -> List<String> {

    override fun invoke(it: List<String>): List<String> = it.toMutableList()
}
