/*
 * Turns a stream of server-sent events into a stream of AgentSessionEvent values: the inner
 * handler yields SseMessage items, and each one is mapped by decoding its JSON through the
 * message's own JsonMapper. When includeEventAndData is set, the event name and data are first
 * combined into one JSON object, so the event type can come from the SSE event line. Otherwise
 * only the data payload is decoded.
 */
package com.openai.services.async.beta.agents

import com.fasterxml.jackson.module.kotlin.jacksonTypeRef
import com.openai.core.http.HttpResponse
import com.openai.core.http.SseMessage
import com.openai.core.http.StreamResponse
import com.openai.core.http.map
import com.openai.errors.OpenAIInvalidDataException
import com.openai.models.beta.agents.AgentSessionEvent

internal class StreamSessionEventHandler(
    private val handler: HttpResponse.Handler<out StreamResponse<SseMessage>>,
    private val includeEventAndData: Boolean,
) : HttpResponse.Handler<StreamResponse<AgentSessionEvent>> {

    override fun handle(response: HttpResponse): StreamResponse<AgentSessionEvent> =
        handler.handle(response).map { message ->
            try {
                // Wraps the data together with its event name when requested.
                val jsonNode =
                    if (includeEventAndData) {
                        message.jsonMapper.createObjectNode().apply {
                            // With no event name the object gets only a data field, e.g.
                            // {"data":{...}}; with event name done it becomes
                            // {"event":"done","data":{...}}.
                            message.event?.let { put("event", it) }
                            replace("data", message.jsonNode)
                        }
                    } else {
                        message.jsonNode
                    }

                // Any decoding exception is wrapped, so a failing message surfaces as
                // OpenAIInvalidDataException.
                try {
                    message.jsonMapper
                        .readerFor(jacksonTypeRef<AgentSessionEvent>())
                        .readValue<AgentSessionEvent>(jsonNode)
                } catch (e: Exception) {
                    throw OpenAIInvalidDataException("Error reading response", e)
                }
            } catch (e: OpenAIInvalidDataException) {
                // Headers are attached at this outer catch, so OpenAIInvalidDataException raised
                // while building or decoding a message is tagged with the HTTP response's headers;
                // other exception types pass through unchanged.
                throw e.withHeaders(response.headers())
            }
        }
}
