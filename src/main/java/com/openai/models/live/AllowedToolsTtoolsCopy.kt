/*
 * Works like the from-copy object: toMutableList gives a fresh mutable copy, so edits leave the
 * passed list unchanged.
 */
package com.openai.models.live

private object AllowedToolsToolsCopy :
    Function1<
            List<ResponsesDelegationConfig.ToolChoice.LiveAllowedToolsChoiceParam.Tool?>,
                MutableList<ResponsesDelegationConfig.ToolChoice.LiveAllowedToolsChoiceParam.Tool?>,
            > by
        List<ResponsesDelegationConfig.ToolChoice.LiveAllowedToolsChoiceParam.Tool?>::toMutableList
