/*
 * Checks one tool-param variant strictly and signals failure only by throwing. Typed variants hand
 * off to their own validate. The two bare JSON variants must equal a fixed single-key object, or
 * an OpenAIInvalidDataException naming the received value is thrown. A normal return means the
 * value passed.
 */
package com.openai.models.beta.agents

import com.openai.core.JsonValue
import com.openai.errors.OpenAIInvalidDataException
import com.openai.models.beta.agents.PersistedAgentToolParam.ComputerUse
import com.openai.models.beta.agents.PersistedAgentToolParam.Function
import com.openai.models.beta.agents.PersistedAgentToolParam.Mcp
import com.openai.models.beta.agents.PersistedAgentToolParam.ProgrammaticToolCalling
import com.openai.models.beta.agents.PersistedAgentToolParam.Visitor
import com.openai.models.beta.agents.PersistedAgentToolParam.WebSearch

internal class PersistedAgentToolParamValidateVisitor : Visitor<Unit> {

    override fun visitFunction(function: Function) {
        function.validate()
    }

    override fun visitToolSearch(toolSearch: JsonValue) {
        // The comparison covers the whole JSON object, so {"type":"tool_search","x":1} fails
        // because of the extra key, and so does any other type value.
        if (toolSearch != JsonValue.from(mapOf("type" to "tool_search"))) {
            throw OpenAIInvalidDataException("'toolSearch' is invalid, received $toolSearch")
        }
    }

    override fun visitProgrammaticToolCalling(
        programmaticToolCalling: ProgrammaticToolCalling
    ) {
        programmaticToolCalling.validate()
    }

    override fun visitMcp(mcp: Mcp) {
        mcp.validate()
    }

    override fun visitWebSearch(webSearch: WebSearch) {
        webSearch.validate()
    }

    override fun visitComputerUse(computerUse: ComputerUse) {
        computerUse.validate()
    }

    override fun visitAutomations(automations: JsonValue) {
        // As with tool search, only the exact object {"type":"automations"} passes, and extra keys
        // count as a mismatch.
        if (automations != JsonValue.from(mapOf("type" to "automations"))) {
            throw OpenAIInvalidDataException("'automations' is invalid, received $automations")
        }
    }
}
