/*
 * Defers turning a response into an AgentSession: invoke runs the update handler inside use, so
 * the response is closed afterwards, then validates the result when the request options ask for
 * it.
 */
package com.openai.services.async.beta.agents

import com.openai.core.RequestOptions
import com.openai.core.http.HttpResponse
import com.openai.models.beta.agents.AgentSession

internal class UpdateSessionResponseParser(
    private val response: HttpResponse,
    private val impl: SessionServiceAsyncImpl.WithRawResponseImpl,
    private val requestOptions: RequestOptions,
) : (() -> AgentSession) {

    override fun invoke(): AgentSession {
        val result =
            response.use { impl.updateHandler.handle(it) as AgentSession }

        // responseValidation must be set here; a null throws NullPointerException before
        // validation.
        if (requestOptions.responseValidation!!) {
            result.validate()
        }

        return result
    }
}
