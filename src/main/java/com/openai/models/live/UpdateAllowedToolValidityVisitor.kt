/*
 * Scores one allowed-tool entry as an Int without throwing, and visits the same variants as the
 * validating visitor. A constant variant scores 1 when its value equals the object with only
 * "type" set to its name, and 0 otherwise. Function, Mcp and Custom return their own validity().
 */
package com.openai.models.live

import com.openai.core.JsonValue
import com.openai.models.live.ResponsesDelegationUpdateConfig.ToolChoice.LiveAllowedToolsChoiceParam.Tool

private class UpdateAllowedToolValidityVisitor :
    Tool.Visitor<Int> {

    /**
     * The result is whatever the variant's validity() returns; it is not clamped to 0 or 1.
     */
    override fun visitFunction(function: Tool.Function) = function.validity()

    override fun visitMcp(mcp: Tool.Mcp) = mcp.validity()

    /**
     * For example, mapOf("type" to "file_search") gives 1 here, and a value built with type
     * "shell" gives 0.
     */
    override fun visitFileSearch(fileSearch: JsonValue) =
        (if (fileSearch == JsonValue.from(mapOf("type" to "file_search"))) 1
        else 0).toInt()

    override fun visitWebSearch(webSearch: JsonValue) =
        (if (webSearch == JsonValue.from(mapOf("type" to "web_search"))) 1
        else 0).toInt()

    override fun visitWebSearchPreview(webSearchPreview: JsonValue) =
        (if (webSearchPreview == JsonValue.from(mapOf("type" to "web_search_preview"))) 1
        else 0).toInt()

    override fun visitImageGeneration(imageGeneration: JsonValue) =
        (if (imageGeneration == JsonValue.from(mapOf("type" to "image_generation"))) 1
        else 0).toInt()

    override fun visitComputer(computer: JsonValue) =
        (if (computer == JsonValue.from(mapOf("type" to "computer"))) 1 else 0).toInt()

    override fun visitCodeInterpreter(codeInterpreter: JsonValue) =
        (if (codeInterpreter == JsonValue.from(mapOf("type" to "code_interpreter"))) 1
        else 0).toInt()

    override fun visitProgrammaticToolCalling(programmaticToolCalling: JsonValue) =
        (if (
            programmaticToolCalling ==
                JsonValue.from(mapOf("type" to "programmatic_tool_calling"))
        )
            1
        else 0)
            .toInt()

    override fun visitShell(shell: JsonValue) =
        (if (shell == JsonValue.from(mapOf("type" to "shell"))) 1 else 0).toInt()

    override fun visitCustom(custom: Tool.Custom) = custom.validity()

    override fun visitApplyPatch(applyPatch: JsonValue) =
        (if (applyPatch == JsonValue.from(mapOf("type" to "apply_patch"))) 1
        else 0).toInt()

    /**
     * An entry that matches no known variant scores 0, the same as a constant variant with the
     * wrong value.
     */
    override fun unknown(json: JsonValue?) = 0
}
