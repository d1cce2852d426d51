/*
 * Parses a streamed response of AgentSessionEvent values and passes that stream to
 * AgentTurnResults.uncollected, returning whatever stream it produces, as a function object for
 * mapping responses.
 */
package com.openai.services.async.beta.agents

import com.openai.core.http.HttpResponseFor
import com.openai.core.http.StreamResponse
import com.openai.models.beta.agents.AgentSessionEvent
import com.openai.services.beta.agents.AgentTurnResults

internal object CreateStreamingMapper :
    ((HttpResponseFor<StreamResponse<AgentSessionEvent>>) -> StreamResponse<AgentSessionEvent>) {

    override fun invoke(
        hrf: HttpResponseFor<StreamResponse<AgentSessionEvent>>
    ): StreamResponse<AgentSessionEvent> {
        return AgentTurnResults.uncollected(hrf.parse())
    }
}
