/*
 * Function object that maps a list of allowed tools to a fresh MutableList from toMutableList, so
 * callers can add or remove entries.
 */
package com.openai.models.live

import com.openai.models.live.ResponsesDelegationUpdateConfig.ToolChoice

private object ToolsMutableCopy :
    (List<ToolChoice.LiveAllowedToolsChoiceParam.Tool>) ->
        MutableList<ToolChoice.LiveAllowedToolsChoiceParam.Tool> {

    override fun invoke(
        it: List<ToolChoice.LiveAllowedToolsChoiceParam.Tool>
    ): MutableList<ToolChoice.LiveAllowedToolsChoiceParam.Tool> = it.toMutableList()
}
