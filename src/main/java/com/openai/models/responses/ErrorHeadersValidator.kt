/*
 * Non-beta counterpart that wraps the headers' validate call in a (Headers) -> Unit singleton.
 */
package com.openai.models.responses

private object ErrorHeadersValidator :
    Function1<ResponsesServerEvent.ResponseWsError.Error.Headers, Unit> {

    override fun invoke(
        it: ResponsesServerEvent.ResponseWsError.Error.Headers
    ) {
        it.validate()
    }
}
