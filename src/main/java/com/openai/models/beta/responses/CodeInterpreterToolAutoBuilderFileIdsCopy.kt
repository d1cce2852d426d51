/*
 * A function object that copies the given strings into a new mutable list.
 */
package com.openai.models.beta.responses

private object CodeInterpreterToolAutoBuilderFileIdsCopy : (List<String>) -> List<String> {

    override fun invoke(t: List<String>): List<String> = t.toMutableList()
}
