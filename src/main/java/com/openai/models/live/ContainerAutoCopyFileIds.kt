/*
 * Copies a string list into a new mutable list the caller may edit.
 */
package com.openai.models.live

internal object ContainerAutoCopyFileIds : (List<String>) -> MutableList<String> {
    override fun invoke(it: List<String>) = it.toMutableList()
}
