/*
 * Copies the given option field ids into a fresh mutable list.
 */
package com.openai.models.beta.agents

internal object OptionFieldIdsCopy : (List<String>) -> List<String> {

    override fun invoke(it: List<String>): List<String> = it.toMutableList()
}
