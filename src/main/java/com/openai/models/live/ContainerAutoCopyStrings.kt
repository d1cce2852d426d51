/*
 * Returns a fresh mutable copy of a string list, separate from the input list.
 */
package com.openai.models.live

internal object ContainerAutoCopyStrings : (List<String>) -> MutableList<String> {
    override fun invoke(it: List<String>) = it.toMutableList()
}
