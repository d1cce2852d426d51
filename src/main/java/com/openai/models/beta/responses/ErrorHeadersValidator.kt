/*
 * Wraps the headers' validate call in a (Headers) -> Unit singleton that is private to this file.
 */
package com.openai.models.beta.responses

private object ErrorHeadersValidator :
    Function1<BetaResponsesServerEvent.BetaResponseWsError.Error.Headers, Unit> {

    override fun invoke(
        it: BetaResponsesServerEvent.BetaResponseWsError.Error.Headers
    ) {
        it.validate()
    }
}
