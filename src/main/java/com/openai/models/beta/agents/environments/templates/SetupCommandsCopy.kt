/*
 * Copies setup command params into a new MutableList that keeps the input order.
 */
package com.openai.models.beta.agents.environments.templates

import com.openai.models.beta.agents.SetupCommandParam

private object SetupCommandsCopy : Function1<List<SetupCommandParam>, MutableList<SetupCommandParam>> {

    override fun invoke(it: List<SetupCommandParam>) = it.toMutableList()
}
