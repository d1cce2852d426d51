/*
 * Copies a string list into a fresh mutable list with toMutableList.
 */
package com.openai.models.beta.responses

private object LocalShellCallActionBuilderFromCopy : (List<String>) -> List<String> {

    override fun invoke(it: List<String>): List<String> = it.toMutableList()
}
