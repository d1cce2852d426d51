/*
 * Copies a tool list into a new mutable list that callers can change without touching the input.
 */
package com.openai.models.live

private object ToolsToMutableList :
    (List<ResponsesDelegationUpdateConfig.Tool>) -> List<ResponsesDelegationUpdateConfig.Tool> {

    override fun invoke(it: List<ResponsesDelegationUpdateConfig.Tool>) = it.toMutableList()
}
