/*
 * Function object that turns a read-only list of allowed tools into a new MutableList holding the
 * same elements in the same order.
 */
package com.openai.models.live

import com.openai.models.live.ResponsesDelegationUpdateConfig.ToolChoice

private object FromToolsCopy :
    (List<ToolChoice.LiveAllowedToolsChoiceParam.Tool>) ->
        MutableList<ToolChoice.LiveAllowedToolsChoiceParam.Tool> {

    override fun invoke(
        it: List<ToolChoice.LiveAllowedToolsChoiceParam.Tool>
    ): MutableList<ToolChoice.LiveAllowedToolsChoiceParam.Tool> = it.toMutableList()
}
