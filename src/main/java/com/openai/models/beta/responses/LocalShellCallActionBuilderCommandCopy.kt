/*
 * Copies a string list into a new mutable list via toMutableList.
 */
package com.openai.models.beta.responses

private object LocalShellCallActionBuilderCommandCopy :
    (List<String>) -> List<String> {

    override fun invoke(it: List<String>): List<String> = it.toMutableList()
}
