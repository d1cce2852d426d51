package com.openai.models.beta.responses

/**
 * Copies a list of strings into a new mutable list, leaving the input unchanged.
 */
internal object BetaToolCodeInterpreterContainerAutoBuilderFileIdsToMutableList :
    (List<String>) -> List<String> {

    override fun invoke(it: List<String>): List<String> = it.toMutableList()
}
