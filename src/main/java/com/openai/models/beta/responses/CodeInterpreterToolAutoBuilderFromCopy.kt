/*
 * A function object that copies the given strings into a new, separate mutable list.
 */
package com.openai.models.beta.responses

private object CodeInterpreterToolAutoBuilderFromCopy : (List<String>) -> List<String> {

    override fun invoke(t: List<String>): List<String> = t.toMutableList()
}
