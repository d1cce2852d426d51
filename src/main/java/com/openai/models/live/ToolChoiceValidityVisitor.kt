/*
 * Scores one tool choice variant as an Int instead of throwing. Model-backed variants return their
 * own validity(). Each raw JSON hosted-tool variant scores 1 for an exact one-key match and 0
 * otherwise. These are the same comparisons the validate visitor uses, so a change to an accepted
 * type string must be made in both. JSON that matches no known variant scores 0.
 */
package com.openai.models.live

import com.openai.core.JsonValue
import com.openai.models.live.ResponsesDelegationConfig.ToolChoice.LiveAllowedToolsChoiceParam
import com.openai.models.live.ResponsesDelegationConfig.ToolChoice.LiveFunctionToolChoiceParam
import com.openai.models.live.ResponsesDelegationConfig.ToolChoice.LiveMcpToolChoiceParam
import com.openai.models.live.ResponsesDelegationConfig.ToolChoice.LiveSpecificCustomToolParam
import com.openai.models.live.ResponsesDelegationConfig.ToolChoice.LiveToolChoiceEnum

/**
 * Counts the valid fields of a tool choice variant; a hosted-tool variant counts 1 only when it
 * is exactly the `{"type": ...}` object for its tool.
 */
internal class ToolChoiceValidityVisitor : ResponsesDelegationConfig.ToolChoice.CurrentVisitor<Int> {
    /**
     * The count from the enum's validity() is passed through unchanged; this visitor neither caps
     * it nor adds to it.
     */
    override fun visitLiveToolChoiceEnum(liveToolChoiceEnum: LiveToolChoiceEnum): Int =
        liveToolChoiceEnum.validity()

    override fun visitLiveAllowedToolsChoiceParam(
        liveAllowedToolsChoiceParam: LiveAllowedToolsChoiceParam
    ): Int = liveAllowedToolsChoiceParam.validity()

    override fun visitLiveFunctionToolChoiceParam(
        liveFunctionToolChoiceParam: LiveFunctionToolChoiceParam
    ): Int = liveFunctionToolChoiceParam.validity()

    override fun visitLiveMcpToolChoiceParam(liveMcpToolChoiceParam: LiveMcpToolChoiceParam): Int =
        liveMcpToolChoiceParam.validity()

    /**
     * For example, {"type": "file_search"} gives 1, and the same object with any added key gives
     * 0. A near match therefore scores no better than a complete miss.
     */
    override fun visitLiveSpecificFileSearchParam(liveSpecificFileSearchParam: JsonValue): Int =
        if (liveSpecificFileSearchParam == JsonValue.from(mapOf("type" to "file_search"))) 1
        else 0

    override fun visitLiveSpecificWebSearchParam(liveSpecificWebSearchParam: JsonValue): Int =
        if (liveSpecificWebSearchParam == JsonValue.from(mapOf("type" to "web_search"))) 1 else 0

    override fun visitLiveSpecificWebSearchPreviewParam(
        liveSpecificWebSearchPreviewParam: JsonValue
    ): Int =
        if (
            liveSpecificWebSearchPreviewParam ==
                JsonValue.from(mapOf("type" to "web_search_preview"))
        )
            /**
             * The 1 is returned only for the full "web_search_preview" string; a plain web_search
             * object scores 0 here.
             */
            1
        else 0

    override fun visitLiveSpecificImageGenParam(liveSpecificImageGenParam: JsonValue): Int =
        if (liveSpecificImageGenParam == JsonValue.from(mapOf("type" to "image_generation"))) 1
        else 0

    override fun visitLiveSpecificComputerParam(liveSpecificComputerParam: JsonValue): Int =
        if (liveSpecificComputerParam == JsonValue.from(mapOf("type" to "computer"))) 1 else 0

    override fun visitLiveSpecificCodeInterpreterParam(
        liveSpecificCodeInterpreterParam: JsonValue
    ): Int =
        if (liveSpecificCodeInterpreterParam == JsonValue.from(mapOf("type" to "code_interpreter")))
            1
        else 0

    override fun visitLiveSpecificProgrammaticToolCallingParam(
        liveSpecificProgrammaticToolCallingParam: JsonValue
    ): Int =
        if (
            liveSpecificProgrammaticToolCallingParam ==
                JsonValue.from(mapOf("type" to "programmatic_tool_calling"))
        )
            1
        else 0

    /**
     * Shell and apply_patch follow the same 1-or-0 rule as the other hosted tools.
     */
    override fun visitSpecificShell(specificShell: JsonValue): Int =
        if (specificShell == JsonValue.from(mapOf("type" to "shell"))) 1 else 0

    override fun visitLiveSpecificCustomToolParam(
        liveSpecificCustomToolParam: LiveSpecificCustomToolParam
    ): Int = liveSpecificCustomToolParam.validity()

    override fun visitSpecificApplyPatch(specificApplyPatch: JsonValue): Int =
        if (specificApplyPatch == JsonValue.from(mapOf("type" to "apply_patch"))) 1 else 0

    /**
     * An unrecognised variant scores 0, including when no JSON is present at all.
     */
    override fun unknown(json: JsonValue?): Int = 0
}
