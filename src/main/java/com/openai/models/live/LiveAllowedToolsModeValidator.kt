/*
 * Function object that checks an allowed-tools Mode by calling its validate; any exception from it
 * reaches the caller unchanged.
 */
package com.openai.models.live

private class LiveAllowedToolsModeValidator :
    (ResponsesDelegationUpdateConfig.ToolChoice.LiveAllowedToolsChoiceParam.Mode) -> Unit {

    override fun invoke(
        it: ResponsesDelegationUpdateConfig.ToolChoice.LiveAllowedToolsChoiceParam.Mode
    ) {
        it.validate()
    }
}
