/*
 * Scores a ToolChoice variant as an Int instead of throwing. A raw JsonValue variant scores 1 when
 * it equals the fixed one-key object with the expected "type", and 0 otherwise. Typed variants
 * return whatever their own validity gives. Anything that reaches unknown scores 0. The JSON
 * checks use the same expected objects as the throwing visitor.
 */
package com.openai.models.live

import com.openai.core.JsonValue
import kotlin.collections.mapOf

/**
 * The result type is Int, so a caller can read a score; none of the JSON comparisons here throw on
 * a mismatch.
 */
private class ToolChoiceValidityVisitor : ResponsesDelegationUpdateConfig.ToolChoice.CurrentVisitor<Int> {

    /**
     * Function and MCP choices score by their own validity, so the range of their result is
     * whatever those methods produce.
     */
    override fun visitLiveFunctionToolChoiceParam(
        liveFunctionToolChoiceParam:
        ResponsesDelegationUpdateConfig.ToolChoice.LiveFunctionToolChoiceParam
    ) = liveFunctionToolChoiceParam.validity()

    override fun visitLiveMcpToolChoiceParam(
            liveMcpToolChoiceParam:
            ResponsesDelegationUpdateConfig.ToolChoice.LiveMcpToolChoiceParam
    ) = liveMcpToolChoiceParam.validity()

    /**
     * For example, {"type": "file_search"} scores 1, while {"type": "web_search"} or any other
     * value scores 0.
     */
    override fun visitLiveSpecificFileSearchParam(liveSpecificFileSearchParam: JsonValue) =
        liveSpecificFileSearchParam.let {
            if (
                it == JsonValue.from(mapOf("type" to "file_search"))
            )
                1
            else
                0
        }

    /**
     * This scores 1 only for {"type": "web_search"}; the preview variant's object scores 0 here.
     */
    override fun visitLiveSpecificWebSearchParam(liveSpecificWebSearchParam: JsonValue) =
        liveSpecificWebSearchParam.let {
            if (
                it == JsonValue.from(mapOf("type" to "web_search"))
            )
                1
            else
                0
        }

    /**
     * This scores 1 only for {"type": "web_search_preview"}.
     */
    override fun visitLiveSpecificWebSearchPreviewParam(liveSpecificWebSearchPreviewParam: JsonValue) =
        liveSpecificWebSearchPreviewParam.let {
            if (
                it == JsonValue.from(mapOf("type" to "web_search_preview"))
            )
                1
            else
                0
        }

    /**
     * This scores 1 only for {"type": "image_generation"}.
     */
    override fun visitLiveSpecificImageGenParam(liveSpecificImageGenParam: JsonValue) =
        liveSpecificImageGenParam.let {
            if (
                it ==
                JsonValue.from(
                    mapOf("type" to "image_generation")
                )
            )
                1
            else
                0
        }

    /**
     * Computer, code interpreter, programmatic tool calling, shell and apply_patch each follow the
     * same 1-or-0 rule with their own type string.
     */
    override fun visitLiveSpecificComputerParam(liveSpecificComputerParam: JsonValue) =
        liveSpecificComputerParam.let {
            if (
                it == JsonValue.from(mapOf("type" to "computer"))
            )
                1
            else
                0
        }

    override fun visitLiveSpecificCodeInterpreterParam(liveSpecificCodeInterpreterParam: JsonValue) =
        liveSpecificCodeInterpreterParam.let {
            if (
                it == JsonValue.from(mapOf("type" to "code_interpreter"))
            )
                1
            else
                0
        }

    override fun visitLiveSpecificProgrammaticToolCallingParam(liveSpecificProgrammaticToolCallingParam: JsonValue) =
        liveSpecificProgrammaticToolCallingParam.let {
            if (
                it ==
                JsonValue.from(
                    mapOf("type" to "programmatic_tool_calling")
                )
            )
                1
            else
                0
        }

    override fun visitSpecificShell(specificShell: JsonValue) =
        specificShell.let {
            if (
                it == JsonValue.from(mapOf("type" to "shell"))
            )
                1
            else
                0
        }

    /**
     * The custom tool choice returns its own validity score.
     */
    override fun visitLiveSpecificCustomToolParam(liveSpecificCustomToolParam: ResponsesDelegationUpdateConfig.ToolChoice.LiveSpecificCustomToolParam) =
        liveSpecificCustomToolParam.validity()

    override fun visitSpecificApplyPatch(specificApplyPatch: JsonValue) =
        specificApplyPatch.let {
            if (
                it == JsonValue.from(mapOf("type" to "apply_patch"))
            )
                1
            else
                0
        }

    /**
     * The enum variant returns its own validity score.
     */
    override fun visitLiveToolChoiceEnum(liveToolChoiceEnum: ResponsesDelegationUpdateConfig.ToolChoice.LiveToolChoiceEnum) =
        liveToolChoiceEnum.validity()

    /**
     * Allowed-tools choices return their own validity score.
     */
    override fun visitLiveAllowedToolsChoiceParam(liveAllowedToolsChoiceParam: ResponsesDelegationUpdateConfig.ToolChoice.LiveAllowedToolsChoiceParam) =
        liveAllowedToolsChoiceParam.validity()

    /**
     * Values that matched no known variant score 0 rather than throwing, and this includes a null
     * json.
     */
    override fun unknown(json: JsonValue?) = 0
}
