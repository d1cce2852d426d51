/*
 * Copies the vault ids into a new mutable list that the caller may extend.
 */
package com.openai.models.beta.agents

internal object VaultIdsBuilderCopy : (List<String>) -> List<String> {

    override fun invoke(it: List<String>): List<String> = it.toMutableList()
}
