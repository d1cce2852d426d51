/*
 * Scores an allowed-tool entry as an Int instead of throwing OpenAIInvalidDataException as the
 * validate visitor does. Raw-JSON variants score 1 only when the value equals the single-pair
 * object for their type, and 0 otherwise. Function, Mcp and Custom return whatever their own
 * validity() computes.
 */
package com.openai.models.live

import com.openai.core.JsonValue

internal class AllowedToolValidityVisitor :
    ResponsesDelegationConfig.ToolChoice.LiveAllowedToolsChoiceParam.Tool.Visitor<Int> {
    override fun visitFunction(function: ResponsesDelegationConfig.ToolChoice.LiveAllowedToolsChoiceParam.Tool.Function): Int =
        function.validity()

    override fun visitMcp(mcp: ResponsesDelegationConfig.ToolChoice.LiveAllowedToolsChoiceParam.Tool.Mcp): Int =
        mcp.validity()

    /**
     * For example, this method returns 0 when given the object built for web_search, and 1 for the
     * exact file_search object.
     */
    override fun visitFileSearch(fileSearch: JsonValue): Int =
        (if (fileSearch == JsonValue.from(mapOf("type" to "file_search"))) 1 else 0)

    override fun visitWebSearch(webSearch: JsonValue): Int =
        (if (webSearch == JsonValue.from(mapOf("type" to "web_search"))) 1 else 0)

    override fun visitWebSearchPreview(webSearchPreview: JsonValue): Int =
        (if (webSearchPreview == JsonValue.from(mapOf("type" to "web_search_preview"))) 1
        else 0)

    override fun visitImageGeneration(imageGeneration: JsonValue): Int =
        (if (imageGeneration == JsonValue.from(mapOf("type" to "image_generation"))) 1 else 0)

    override fun visitComputer(computer: JsonValue): Int =
        (if (computer == JsonValue.from(mapOf("type" to "computer"))) 1 else 0)

    override fun visitCodeInterpreter(codeInterpreter: JsonValue): Int =
        (if (codeInterpreter == JsonValue.from(mapOf("type" to "code_interpreter"))) 1 else 0)

    override fun visitProgrammaticToolCalling(programmaticToolCalling: JsonValue): Int =
        (if (programmaticToolCalling ==
                JsonValue.from(mapOf("type" to "programmatic_tool_calling"))
        )
            1
        else 0)

    override fun visitShell(shell: JsonValue): Int =
        (if (shell == JsonValue.from(mapOf("type" to "shell"))) 1 else 0)

    override fun visitCustom(custom: ResponsesDelegationConfig.ToolChoice.LiveAllowedToolsChoiceParam.Tool.Custom): Int =
        custom.validity()

    override fun visitApplyPatch(applyPatch: JsonValue): Int =
        (if (applyPatch == JsonValue.from(mapOf("type" to "apply_patch"))) 1 else 0)

    /**
     * Entries that match no known variant score 0, so this visitor returns a value where the
     * validate visitor has no matching check.
     */
    override fun unknown(json: JsonValue?): Int = 0
}
