/*
 * Turns an HttpResponseFor<AgentSession> into its parsed AgentSession by calling parse, in the
 * form of a plain function.
 */
package com.openai.services.async.beta.agents

import com.openai.core.http.HttpResponseFor
import com.openai.models.beta.agents.AgentSession

internal object RetrieveSessionMapper : ((HttpResponseFor<AgentSession>) -> AgentSession) {

    override fun invoke(hrf: HttpResponseFor<AgentSession>): AgentSession {
        return hrf.parse()
    }
}
