/*
 * Copies setup command params into a new MutableList, keeping their order; elements are shared,
 * not duplicated.
 */
package com.openai.models.beta.agents.environments.templates

import com.openai.models.beta.agents.SetupCommandParam

private object FromSetupCommandsCopy :
    Function1<List<SetupCommandParam>, MutableList<SetupCommandParam>> {

    override fun invoke(it: List<SetupCommandParam>) = it.toMutableList()
}
