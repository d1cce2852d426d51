/*
 * Scores how valid a tool's current variant is, as an Int, without throwing. Function and shell
 * variants return their own validity() counts. Each JSON-only variant scores 1 when it exactly
 * equals its single-key {"type": ...} object and 0 otherwise, matching the rules in the validating
 * visitor. Unrecognized variants score 0.
 */
package com.openai.models.live

import com.openai.core.JsonValue

private class ToolCurrentValidityVisitor : ResponsesDelegationUpdateConfig.Tool.CurrentVisitor<Int> {

    /**
     * Returns FunctionTool's own score unchanged.
     */
    override fun visitFunction(function: FunctionTool): Int = function.validity()

    /**
     * Example: {"type":"web_search"} gives 1, while {"type":"web_search","extra":1} or
     * {"type":"file_search"} gives 0.
     */
    override fun visitWebSearch(webSearch: JsonValue) =
        if (webSearch == JsonValue.from(mapOf("type" to "web_search"))) {
            1
        } else {
            0
        }

    override fun visitFileSearch(fileSearch: JsonValue) =
        if (fileSearch == JsonValue.from(mapOf("type" to "file_search"))) {
            1
        } else {
            0
        }

    override fun visitCodeInterpreter(codeInterpreter: JsonValue) =
        if (codeInterpreter == JsonValue.from(mapOf("type" to "code_interpreter"))) {
            1
        } else {
            0
        }

    /**
     * Returns Shell's own validity score unchanged.
     */
    override fun visitShell(shell: ResponsesDelegationUpdateConfig.Tool.Shell): Int =
        shell.validity()

    override fun visitImageGeneration(imageGeneration: JsonValue) =
        if (imageGeneration == JsonValue.from(mapOf("type" to "image_generation"))) {
            1
        } else {
            0
        }

    override fun visitMcp(mcp: JsonValue) =
        if (mcp == JsonValue.from(mapOf("type" to "mcp"))) {
            1
        } else {
            0
        }

    override fun visitCustom(custom: JsonValue) =
        if (custom == JsonValue.from(mapOf("type" to "custom"))) {
            1
        } else {
            0
        }

    override fun visitNamespace(namespace: JsonValue) =
        if (namespace == JsonValue.from(mapOf("type" to "namespace"))) {
            1
        } else {
            0
        }

    /**
     * Matches on "tool_search", so {"type":"search"} scores 0.
     */
    override fun visitSearch(search: JsonValue) =
        if (search == JsonValue.from(mapOf("type" to "tool_search"))) {
            1
        } else {
            0
        }

    override fun visitProgrammaticToolCalling(programmaticToolCalling: JsonValue) =
        if (programmaticToolCalling == JsonValue.from(mapOf("type" to "programmatic_tool_calling"))) {
            1
        } else {
            0
        }

    override fun visitComputer(computer: JsonValue) =
        if (computer == JsonValue.from(mapOf("type" to "computer"))) {
            1
        } else {
            0
        }

    /**
     * JSON variants score only 0 or 1, so any other value can come only from the function or shell
     * scores.
     */
    override fun visitApplyPatch(applyPatch: JsonValue) =
        if (applyPatch == JsonValue.from(mapOf("type" to "apply_patch"))) {
            1
        } else {
            0
        }

    /**
     * A variant this visitor does not know, including a null json, counts as invalid with 0.
     */
    override fun unknown(json: JsonValue?) = 0
}
