/*
 * Invoking it runs the given mode's own validate() and returns Unit; any failure comes from that
 * call.
 */
package com.openai.models.live

private object AllowedToolsModeValidator :
    Function1<ResponsesDelegationConfig.ToolChoice.LiveAllowedToolsChoiceParam.Mode, Unit> {
    override fun invoke(it: ResponsesDelegationConfig.ToolChoice.LiveAllowedToolsChoiceParam.Mode) {
        it.validate()
    }
}
