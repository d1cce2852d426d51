/*
 * Makes a new mutable copy of a tool list; adding or removing on the copy does not change the
 * input.
 */
package com.openai.models.live

internal object ToolListCopyTools : (List<ResponsesDelegationConfig.Tool>) -> MutableList<ResponsesDelegationConfig.Tool> {
    override fun invoke(it: List<ResponsesDelegationConfig.Tool>) =
        it.toMutableList()
}
