/*
 * Calls validate on each tool in order; an empty list passes.
 */
package com.openai.models.live

private class ToolsValidator : (List<ResponsesDelegationUpdateConfig.Tool>) -> Unit {

    override fun invoke(it: List<ResponsesDelegationUpdateConfig.Tool>) {
        it.forEach { it.validate() }
    }
}
