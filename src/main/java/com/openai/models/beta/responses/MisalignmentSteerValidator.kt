/*
 * Adapts the steer value's validate method to a Function1 singleton, so it can be passed wherever
 * a (Steer) -> Unit is expected.
 */
package com.openai.models.beta.responses

private object MisalignmentSteerValidator :
    Function1<BetaResponsesServerEvent.BetaResponseWsError.Error.Misalignment.Steer, Unit> {

    override fun invoke(
        it: BetaResponsesServerEvent.BetaResponseWsError.Error.Misalignment.Steer
    ) {
        it.validate()
    }
}
