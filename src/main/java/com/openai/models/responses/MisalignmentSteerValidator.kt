/*
 * Non-beta counterpart that adapts the steer value's validate method to a private Function1
 * singleton.
 */
package com.openai.models.responses

private object MisalignmentSteerValidator :
    Function1<ResponsesServerEvent.ResponseWsError.Error.Misalignment.Steer, Unit> {

    override fun invoke(it: ResponsesServerEvent.ResponseWsError.Error.Misalignment.Steer) {
        it.validate()
    }
}
