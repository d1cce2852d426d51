/*
 * Scores a tool-param variant without throwing, using the same checks as the validating visitor.
 * Typed variants return their own validity count. The two bare JSON variants score 1 only when
 * they equal their fixed single-key object, and unrecognised variants score 0.
 */
package com.openai.models.beta.agents

import com.openai.core.JsonValue
import com.openai.models.beta.agents.PersistedAgentToolParam.ComputerUse
import com.openai.models.beta.agents.PersistedAgentToolParam.Function
import com.openai.models.beta.agents.PersistedAgentToolParam.Mcp
import com.openai.models.beta.agents.PersistedAgentToolParam.ProgrammaticToolCalling
import com.openai.models.beta.agents.PersistedAgentToolParam.Visitor
import com.openai.models.beta.agents.PersistedAgentToolParam.WebSearch

internal class PersistedAgentToolParamValidityVisitor : Visitor<Int> {

    override fun visitFunction(function: Function): Int = function.validity()

    /**
     * For example, {"type":"tool_search"} scores 1, while {"type":"web_search"} or an object with
     * an added key scores 0.
     */
    override fun visitToolSearch(toolSearch: JsonValue): Int =
        if (toolSearch == JsonValue.from(mapOf("type" to "tool_search"))) 1 else 0

    override fun visitProgrammaticToolCalling(
        programmaticToolCalling: ProgrammaticToolCalling
    ): Int = programmaticToolCalling.validity()

    override fun visitMcp(mcp: Mcp): Int = mcp.validity()

    override fun visitWebSearch(webSearch: WebSearch): Int = webSearch.validity()

    override fun visitComputerUse(computerUse: ComputerUse): Int = computerUse.validity()

    override fun visitAutomations(automations: JsonValue): Int =
        if (automations == JsonValue.from(mapOf("type" to "automations"))) 1 else 0

    /**
     * Unrecognised or null JSON scores 0, so an unknown tool never raises the total.
     */
    override fun unknown(json: JsonValue?): Int = 0
}
