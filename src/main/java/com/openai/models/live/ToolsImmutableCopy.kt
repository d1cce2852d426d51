/*
 * Function object that passes a list of allowed tools through toImmutable and returns the result
 * typed as a read-only List.
 */
package com.openai.models.live

import com.openai.core.toImmutable
import com.openai.models.live.ResponsesDelegationUpdateConfig.ToolChoice

private object ToolsImmutableCopy :
    (List<ToolChoice.LiveAllowedToolsChoiceParam.Tool>) ->
        List<ToolChoice.LiveAllowedToolsChoiceParam.Tool> {

    override fun invoke(
        it: List<ToolChoice.LiveAllowedToolsChoiceParam.Tool>
    ): List<ToolChoice.LiveAllowedToolsChoiceParam.Tool> = it.toImmutable()
}
