/*
 * Checks one allowed-tool entry by visiting its variant and throwing on bad data; on success it
 * returns nothing. Function, Mcp and Custom variants are handed to their own validate(). Every
 * other visited variant arrives as raw JSON and must equal an object holding the single pair whose
 * key is type and whose value names that variant. A mismatch raises OpenAIInvalidDataException
 * quoting the received value, so validation stops at the first bad entry.
 */
package com.openai.models.live

import com.openai.core.JsonValue
import com.openai.errors.OpenAIInvalidDataException

/**
 * Holds no state, so one instance can check any number of entries; each visit method either
 * returns normally or throws.
 */
internal class AllowedToolValidateVisitor :
    ResponsesDelegationConfig.ToolChoice.LiveAllowedToolsChoiceParam.Tool.Visitor<Unit> {
    /**
     * Checks of the nested fields here, and in the Mcp and Custom cases, are left to each
     * variant's own validate().
     */
    override fun visitFunction(function: ResponsesDelegationConfig.ToolChoice.LiveAllowedToolsChoiceParam.Tool.Function) {
        function.validate()
    }

    override fun visitMcp(mcp: ResponsesDelegationConfig.ToolChoice.LiveAllowedToolsChoiceParam.Tool.Mcp) {
        mcp.validate()
    }

    /**
     * The expected object is rebuilt on every call and compared with equals. For example, a value
     * built from type to web_search is not this object, so it throws here.
     */
    override fun visitFileSearch(fileSearch: JsonValue) {
        fileSearch.let {
            if (it != JsonValue.from(mapOf("type" to "file_search"))) {
                throw OpenAIInvalidDataException("'fileSearch' is invalid, received $it")
            }
        }
    }

    override fun visitWebSearch(webSearch: JsonValue) {
        webSearch.let {
            if (it != JsonValue.from(mapOf("type" to "web_search"))) {
                throw OpenAIInvalidDataException("'webSearch' is invalid, received $it")
            }
        }
    }

    override fun visitWebSearchPreview(webSearchPreview: JsonValue) {
        webSearchPreview.let {
            if (it != JsonValue.from(mapOf("type" to "web_search_preview"))) {
                throw OpenAIInvalidDataException("'webSearchPreview' is invalid, received $it")
            }
        }
    }

    override fun visitImageGeneration(imageGeneration: JsonValue) {
        imageGeneration.let {
            if (it != JsonValue.from(mapOf("type" to "image_generation"))) {
                throw OpenAIInvalidDataException("'imageGeneration' is invalid, received $it")
            }
        }
    }

    override fun visitComputer(computer: JsonValue) {
        computer.let {
            if (it != JsonValue.from(mapOf("type" to "computer"))) {
                throw OpenAIInvalidDataException("'computer' is invalid, received $it")
            }
        }
    }

    override fun visitCodeInterpreter(codeInterpreter: JsonValue) {
        codeInterpreter.let {
            if (it != JsonValue.from(mapOf("type" to "code_interpreter"))) {
                throw OpenAIInvalidDataException("'codeInterpreter' is invalid, received $it")
            }
        }
    }

    override fun visitProgrammaticToolCalling(programmaticToolCalling: JsonValue) {
        programmaticToolCalling.let {
            if (it != JsonValue.from(mapOf("type" to "programmatic_tool_calling"))) {
                throw OpenAIInvalidDataException(
                    "'programmaticToolCalling' is invalid, received $it"
                )
            }
        }
    }

    override fun visitShell(shell: JsonValue) {
        shell.let {
            if (it != JsonValue.from(mapOf("type" to "shell"))) {
                throw OpenAIInvalidDataException("'shell' is invalid, received $it")
            }
        }
    }

    override fun visitCustom(custom: ResponsesDelegationConfig.ToolChoice.LiveAllowedToolsChoiceParam.Tool.Custom) {
        custom.validate()
    }

    /**
     * Uses the same exact-match rule as the other raw-JSON variants, with apply_patch as the
     * required type.
     */
    override fun visitApplyPatch(applyPatch: JsonValue) {
        applyPatch.let {
            if (it != JsonValue.from(mapOf("type" to "apply_patch"))) {
                throw OpenAIInvalidDataException("'applyPatch' is invalid, received $it")
            }
        }
    }
}
