/*
 * Validates a tool by visiting its current variant: each visit method hands off to a matching
 * public validate method that either returns or throws OpenAIInvalidDataException. Function and
 * shell variants defer to their own validate(). Every other variant is a bare JsonValue that must
 * exactly equal a single-key object whose "type" field names that tool. Nothing is returned, so a
 * call that completes means the visited variant passed. The validate methods can also be called
 * directly, without visiting.
 */
package com.openai.models.live

import com.openai.core.JsonValue
import com.openai.errors.OpenAIInvalidDataException

private class ToolValidationVisitor : ResponsesDelegationUpdateConfig.Tool.CurrentVisitor<Unit> {

    override fun visitFunction(function: FunctionTool) {
        validateFunction(function)
    }

    /**
     * Visit methods add no checks of their own; changing a rule means editing the matching
     * validate method.
     */
    override fun visitWebSearch(webSearch: JsonValue) {
        validateWebSearch(webSearch)
    }

    override fun visitFileSearch(fileSearch: JsonValue) {
        validateFileSearch(fileSearch)
    }

    override fun visitCodeInterpreter(codeInterpreter: JsonValue) {
        validateCodeInterpreter(codeInterpreter)
    }

    override fun visitShell(shell: ResponsesDelegationUpdateConfig.Tool.Shell) {
        validateShell(shell)
    }

    override fun visitImageGeneration(imageGeneration: JsonValue) {
        validateImageGeneration(imageGeneration)
    }

    override fun visitMcp(mcp: JsonValue) {
        validateMcp(mcp)
    }

    override fun visitCustom(custom: JsonValue) {
        validateCustom(custom)
    }

    override fun visitNamespace(namespace: JsonValue) {
        validateNamespace(namespace)
    }

    override fun visitSearch(search: JsonValue) {
        validateSearch(search)
    }

    override fun visitProgrammaticToolCalling(programmaticToolCalling: JsonValue) {
        validateProgrammaticToolCalling(programmaticToolCalling)
    }

    override fun visitComputer(computer: JsonValue) {
        validateComputer(computer)
    }

    override fun visitApplyPatch(applyPatch: JsonValue) {
        validateApplyPatch(applyPatch)
    }

    /**
     * Delegates wholly to FunctionTool.validate(); any failure comes from there.
     */
    fun validateFunction(function: FunctionTool) {
        function.validate()
    }

    fun validateWebSearch(webSearch: JsonValue) {
        // Equality is on the whole JSON value, so {"type":"web_search"} passes, while the same
        // object with any extra key, or with a different type string, throws.
        if (webSearch != JsonValue.from(mapOf("type" to "web_search"))) {
            throw OpenAIInvalidDataException("'webSearch' is invalid, received $webSearch")
        }
    }

    fun validateFileSearch(fileSearch: JsonValue) {
        if (fileSearch != JsonValue.from(mapOf("type" to "file_search"))) {
            throw OpenAIInvalidDataException("'fileSearch' is invalid, received $fileSearch")
        }
    }

    fun validateCodeInterpreter(codeInterpreter: JsonValue) {
        if (codeInterpreter != JsonValue.from(mapOf("type" to "code_interpreter"))) {
            throw OpenAIInvalidDataException("'codeInterpreter' is invalid, received $codeInterpreter")
        }
    }

    /**
     * Delegates wholly to Shell.validate(); this class adds no shell rules of its own.
     */
    fun validateShell(shell: ResponsesDelegationUpdateConfig.Tool.Shell) {
        shell.validate()
    }

    fun validateImageGeneration(imageGeneration: JsonValue) {
        if (imageGeneration != JsonValue.from(mapOf("type" to "image_generation"))) {
            throw OpenAIInvalidDataException("'imageGeneration' is invalid, received $imageGeneration")
        }
    }

    fun validateMcp(mcp: JsonValue) {
        // MCP passes only as the bare object {"type":"mcp"}; a value that carries any other field
        // beside the type is unequal and throws.
        if (mcp != JsonValue.from(mapOf("type" to "mcp"))) {
            throw OpenAIInvalidDataException("'mcp' is invalid, received $mcp")
        }
    }

    fun validateCustom(custom: JsonValue) {
        if (custom != JsonValue.from(mapOf("type" to "custom"))) {
            throw OpenAIInvalidDataException("'custom' is invalid, received $custom")
        }
    }

    fun validateNamespace(namespace: JsonValue) {
        if (namespace != JsonValue.from(mapOf("type" to "namespace"))) {
            throw OpenAIInvalidDataException("'namespace' is invalid, received $namespace")
        }
    }

    fun validateSearch(search: JsonValue) {
        // The expected type string is "tool_search", not "search", so {"type":"search"} is
        // rejected here.
        if (search != JsonValue.from(mapOf("type" to "tool_search"))) {
            throw OpenAIInvalidDataException("'search' is invalid, received $search")
        }
    }

    fun validateProgrammaticToolCalling(programmaticToolCalling: JsonValue) {
        if (programmaticToolCalling != JsonValue.from(mapOf("type" to "programmatic_tool_calling"))) {
            throw OpenAIInvalidDataException("'programmaticToolCalling' is invalid, received $programmaticToolCalling")
        }
    }

    fun validateComputer(computer: JsonValue) {
        if (computer != JsonValue.from(mapOf("type" to "computer"))) {
            throw OpenAIInvalidDataException("'computer' is invalid, received $computer")
        }
    }

    fun validateApplyPatch(applyPatch: JsonValue) {
        // Like the other JSON checks, the message embeds the received value's string form.
        if (applyPatch != JsonValue.from(mapOf("type" to "apply_patch"))) {
            throw OpenAIInvalidDataException("'applyPatch' is invalid, received $applyPatch")
        }
    }
}
