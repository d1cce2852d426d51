/*
 * Returns a new MutableList holding the same strings in the same order.
 */
package com.openai.models.beta.agents.environments.templates

private object FromStringsCopy : Function1<List<String>, MutableList<String>> {

    override fun invoke(it: List<String>) = it.toMutableList()
}
