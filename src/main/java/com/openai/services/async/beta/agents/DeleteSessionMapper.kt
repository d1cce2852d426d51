/*
 * Unwraps an HttpResponseFor<AgentSessionDeleted> into its parsed AgentSessionDeleted result by
 * calling parse, shaped as a plain function.
 */
package com.openai.services.async.beta.agents

import com.openai.core.http.HttpResponseFor
import com.openai.models.beta.agents.AgentSessionDeleted

internal object DeleteSessionMapper :
    ((HttpResponseFor<AgentSessionDeleted>) -> AgentSessionDeleted) {

    override fun invoke(hrf: HttpResponseFor<AgentSessionDeleted>): AgentSessionDeleted {
        return hrf.parse()
    }
}
