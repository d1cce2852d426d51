/*
 * Gives a string list to toImmutable and returns a read-only List.
 */
package com.openai.models.beta.agents.environments.templates

import com.openai.core.toImmutable

private object ImmutableStrings : Function1<List<String>, List<String>> {

    override fun invoke(it: List<String>) = it.toImmutable()
}
