/*
 * Parses a response body as generic JSON through Jackson, giving maps for objects, lists for
 * arrays and plain values or null for scalars.
 */
package com.openai.services.async.beta.agents

import com.fasterxml.jackson.databind.json.JsonMapper
import com.fasterxml.jackson.module.kotlin.jacksonTypeRef
import com.openai.core.http.HttpResponse
import com.openai.errors.OpenAIInvalidDataException

internal class SessionHandler5(private val jsonMapper: JsonMapper) :
    HttpResponse.Handler<Any> {

    override fun handle(response: HttpResponse): Any =
        try {
            jsonMapper.readValue(response.body(), jacksonTypeRef<Any>())
        } catch (e: Exception) {
            // Any exception during the read is converted to OpenAIInvalidDataException with the
            // response headers, so only that error type leaves this handler.
            throw OpenAIInvalidDataException("Error reading response", e)
                .withHeaders(response.headers())
        }
}
