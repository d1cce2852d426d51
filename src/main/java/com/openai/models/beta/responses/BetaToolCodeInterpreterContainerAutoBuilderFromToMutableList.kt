package com.openai.models.beta.responses

/**
 * Function object that copies a string list with toMutableList; an empty input yields an empty
 * list.
 */
internal object BetaToolCodeInterpreterContainerAutoBuilderFromToMutableList :
    (List<String>) -> List<String> {

    override fun invoke(it: List<String>): List<String> = it.toMutableList()
}
