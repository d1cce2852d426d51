/*
 * Copies a tool list into a new mutable list, so later edits leave the source list alone.
 */
package com.openai.models.live

private object FromToMutableToolList :
    (List<ResponsesDelegationUpdateConfig.Tool>) -> List<ResponsesDelegationUpdateConfig.Tool> {

    override fun invoke(it: List<ResponsesDelegationUpdateConfig.Tool>) = it.toMutableList()
}
