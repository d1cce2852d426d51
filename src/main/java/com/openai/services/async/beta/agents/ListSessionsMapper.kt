/*
 * Parses an HttpResponseFor<SessionListPageAsync> into its async page object, as a function object
 * for mapping a raw response to a result.
 */
package com.openai.services.async.beta.agents

import com.openai.core.http.HttpResponseFor
import com.openai.models.beta.agents.sessions.SessionListPageAsync

internal object ListSessionsMapper :
    ((HttpResponseFor<SessionListPageAsync>) -> SessionListPageAsync) {

    override fun invoke(hrf: HttpResponseFor<SessionListPageAsync>): SessionListPageAsync {
        return hrf.parse()
    }
}
