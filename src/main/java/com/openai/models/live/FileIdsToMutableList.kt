/*
 * Copies a string list into a new mutable list, leaving the input unchanged.
 */
package com.openai.models.live

private object FileIdsToMutableList : (List<String>) -> List<String> {

    override fun invoke(it: List<String>) = it.toMutableList()
}
