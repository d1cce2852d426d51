/*
 * Turns the misalignment's validate method into a reusable (Misalignment) -> Unit singleton,
 * private to this file, that returns nothing.
 */
package com.openai.models.beta.responses

private object ErrorMisalignmentValidator :
    Function1<BetaResponsesServerEvent.BetaResponseWsError.Error.Misalignment, Unit> {

    override fun invoke(
        it: BetaResponsesServerEvent.BetaResponseWsError.Error.Misalignment
    ) {
        it.validate()
    }
}
