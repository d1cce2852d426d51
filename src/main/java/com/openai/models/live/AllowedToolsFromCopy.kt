/*
 * Invoking it copies a tool list into a new MutableList through toMutableList, so later edits
 * never touch the source list.
 */
package com.openai.models.live

private object AllowedToolsFromCopy :
    Function1<
            List<ResponsesDelegationConfig.ToolChoice.LiveAllowedToolsChoiceParam.Tool?>,
                MutableList<ResponsesDelegationConfig.ToolChoice.LiveAllowedToolsChoiceParam.Tool?>,
            > by
        List<ResponsesDelegationConfig.ToolChoice.LiveAllowedToolsChoiceParam.Tool?>::toMutableList
