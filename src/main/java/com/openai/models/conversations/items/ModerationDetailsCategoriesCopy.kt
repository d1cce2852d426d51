/*
 * Returns a new mutable list with the same strings, in the same order.
 */
package com.openai.models.conversations.items

internal object ModerationDetailsCategoriesCopy : (List<String>) -> List<String> {

    override fun invoke(it: List<String>): List<String> = it.toMutableList()
}
