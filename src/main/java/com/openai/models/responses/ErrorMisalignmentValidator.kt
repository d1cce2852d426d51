/*
 * Non-beta counterpart that exposes the misalignment's validate call as a private (Misalignment)
 * -> Unit object.
 */
package com.openai.models.responses

private object ErrorMisalignmentValidator :
    Function1<ResponsesServerEvent.ResponseWsError.Error.Misalignment, Unit> {

    override fun invoke(
        it: ResponsesServerEvent.ResponseWsError.Error.Misalignment
    ) {
        it.validate()
    }
}
