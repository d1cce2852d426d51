/*
 * Copies a tool list into a new mutable list, so adding or removing items leaves the source list
 * as it was.
 */
package com.openai.models.live

internal object ToolListCopyFrom : (List<ResponsesDelegationConfig.Tool>) -> MutableList<ResponsesDelegationConfig.Tool> {
    override fun invoke(it: List<ResponsesDelegationConfig.Tool>) =
        it.toMutableList()
}
