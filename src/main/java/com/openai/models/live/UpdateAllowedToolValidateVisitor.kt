/*
 * Checks one allowed-tool entry by visiting its variant, and throws OpenAIInvalidDataException
 * when the entry does not match what that variant requires. Function, Mcp and Custom entries hand
 * the check to their own validate(). Every other variant is a bare JsonValue that must equal a
 * constant object whose only entry is "type" set to that variant's name. The visitor returns Unit,
 * so success simply means no exception was thrown.
 */
package com.openai.models.live

import com.openai.core.JsonValue
import com.openai.errors.OpenAIInvalidDataException
import com.openai.models.live.ResponsesDelegationUpdateConfig.ToolChoice.LiveAllowedToolsChoiceParam.Tool

private class UpdateAllowedToolValidateVisitor :
    Tool.Visitor<kotlin.Unit> {

    /**
     * Structured variants carry their own fields, so the check is left to the variant's
     * validate(), and any exception it throws passes through unchanged.
     */
    override fun visitFunction(function: Tool.Function) {
        function.validate()
    }

    override fun visitMcp(mcp: Tool.Mcp) {
        mcp.validate()
    }

    /**
     * The value is compared with == against a freshly built constant; for example, a JsonValue
     * from mapOf("type" to "web_search") passed here is not equal, so this throws with that value
     * in the message.
     */
    override fun visitFileSearch(fileSearch: JsonValue) {
        if (fileSearch != JsonValue.from(mapOf("type" to "file_search"))) {
            throw OpenAIInvalidDataException("'fileSearch' is invalid, received $fileSearch")
        }
    }

    override fun visitWebSearch(webSearch: JsonValue) {
        if (webSearch != JsonValue.from(mapOf("type" to "web_search"))) {
            throw OpenAIInvalidDataException("'webSearch' is invalid, received $webSearch")
        }
    }

    override fun visitWebSearchPreview(webSearchPreview: JsonValue) {
        if (webSearchPreview != JsonValue.from(mapOf("type" to "web_search_preview"))) {
            throw OpenAIInvalidDataException(
                "'webSearchPreview' is invalid, received $webSearchPreview"
            )
        }
    }

    override fun visitImageGeneration(imageGeneration: JsonValue) {
        if (imageGeneration != JsonValue.from(mapOf("type" to "image_generation"))) {
            throw OpenAIInvalidDataException("'imageGeneration' is invalid, received $imageGeneration")
        }
    }

    override fun visitComputer(computer: JsonValue) {
        if (computer != JsonValue.from(mapOf("type" to "computer"))) {
            throw OpenAIInvalidDataException("'computer' is invalid, received $computer")
        }
    }

    override fun visitCodeInterpreter(codeInterpreter: JsonValue) {
        if (codeInterpreter != JsonValue.from(mapOf("type" to "code_interpreter"))) {
            throw OpenAIInvalidDataException(
                "'codeInterpreter' is invalid, received $codeInterpreter"
            )
        }
    }

    /**
     * This follows the same rule as the other constant variants: only the exact value whose type
     * is "programmatic_tool_calling" passes.
     */
    override fun visitProgrammaticToolCalling(programmaticToolCalling: JsonValue) {
        if (
            programmaticToolCalling !=
                JsonValue.from(mapOf("type" to "programmatic_tool_calling"))
        ) {
            throw OpenAIInvalidDataException(
                "'programmaticToolCalling' is invalid, received $programmaticToolCalling"
            )
        }
    }

    override fun visitShell(shell: JsonValue) {
        if (shell != JsonValue.from(mapOf("type" to "shell"))) {
            throw OpenAIInvalidDataException("'shell' is invalid, received $shell")
        }
    }

    override fun visitCustom(custom: Tool.Custom) {
        custom.validate()
    }

    /**
     * This is the last constant variant; its message names 'applyPatch', so a failure can be
     * traced back to this branch.
     */
    override fun visitApplyPatch(applyPatch: JsonValue) {
        if (applyPatch != JsonValue.from(mapOf("type" to "apply_patch"))) {
            throw OpenAIInvalidDataException("'applyPatch' is invalid, received $applyPatch")
        }
    }
}
