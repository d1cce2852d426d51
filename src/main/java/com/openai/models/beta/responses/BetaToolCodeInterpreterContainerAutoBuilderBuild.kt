package com.openai.models.beta.responses

import com.openai.core.toImmutable

/**
 * Function object that hands a list of strings to toImmutable and returns its result.
 */
internal object BetaToolCodeInterpreterContainerAutoBuilderBuild : (List<String>) -> List<String> {

    override fun invoke(it: List<String>): List<String> = it.toImmutable()
}
