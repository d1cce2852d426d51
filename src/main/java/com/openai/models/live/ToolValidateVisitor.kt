/*
 * Checks one tool from a ResponsesDelegationConfig.Tool by visiting it and throwing
 * OpenAIInvalidDataException on the first problem, returning Unit otherwise. Each visit method
 * hands its variant to a matching private validate method. Function and shell tools carry typed
 * models and defer to their own validate(). All other variants arrive as raw JsonValue and pass
 * only when they equal a one-key object whose "type" names that tool. The class holds no fields.
 * ToolValidityVisitor scores the same shapes as 1 or 0, so a change to an expected shape here
 * needs the same change there.
 */
package com.openai.models.live

import com.openai.core.JsonValue
import com.openai.errors.OpenAIInvalidDataException

@Suppress("DEPRECATION")
internal class ToolValidateVisitor : ResponsesDelegationConfig.Tool.CurrentVisitor<Unit> {
    /**
     * Function and shell are the only variants in this class whose rules live outside it; here
     * that is FunctionTool.validate().
     */
    override fun visitFunction(tool: FunctionTool) {
        validateFunction(tool)
    }

    override fun visitWebSearch(webSearch: JsonValue) {
        validateWebSearch(webSearch)
    }

    override fun visitFileSearch(fileSearch: JsonValue) {
        validateFileSearch(fileSearch)
    }

    override fun visitCodeInterpreter(codeInterpreter: JsonValue) {
        validateCodeInterpreter(codeInterpreter)
    }

    override fun visitShell(shell: ResponsesDelegationConfig.Tool.Shell) {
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

    private fun validateFunction(function: FunctionTool) {
        function.validate()
    }

    /**
     * The comparison is whole-value equality, so extra fields fail: {"type": "web_search"} passes,
     * while {"type": "web_search", "filters": {}} or a different type string throws with the
     * received value in the message.
     */
    private fun validateWebSearch(webSearch: JsonValue) {
        // Valid if it matches the exact default format:
        if (webSearch != JsonValue.from(mapOf("type" to "web_search"))) {
            throw OpenAIInvalidDataException("'webSearch' is invalid, received $webSearch")
        }
    }

    private fun validateFileSearch(fileSearch: JsonValue) {
        // Valid if it matches the exact default format:
        if (fileSearch != JsonValue.from(mapOf("type" to "file_search"))) {
            throw OpenAIInvalidDataException("'fileSearch' is invalid, received $fileSearch")
        }
    }

    private fun validateCodeInterpreter(codeInterpreter: JsonValue) {
        // Valid if it matches the exact default format:
        if (codeInterpreter != JsonValue.from(mapOf("type" to "code_interpreter"))) {
            throw OpenAIInvalidDataException("'codeInterpreter' is invalid, received $codeInterpreter")
        }
    }

    /**
     * Any failure comes from Shell.validate() itself, and this method adds no check of its own.
     */
    private fun validateShell(shell: ResponsesDelegationConfig.Tool.Shell) {
        shell.validate()
    }

    private fun validateImageGeneration(imageGeneration: JsonValue) {
        // Valid if it matches the exact default format:
        if (imageGeneration != JsonValue.from(mapOf("type" to "image_generation"))) {
            throw OpenAIInvalidDataException("'imageGeneration' is invalid, received $imageGeneration")
        }
    }

    private fun validateMcp(mcp: JsonValue) {
        // Valid if it matches the exact default format:
        if (mcp != JsonValue.from(mapOf("type" to "mcp"))) {
            throw OpenAIInvalidDataException("'mcp' is invalid, received $mcp")
        }
    }

    private fun validateCustom(custom: JsonValue) {
        if (custom != JsonValue.from(mapOf("type" to "custom"))) {
            throw OpenAIInvalidDataException("'custom' is invalid, received $custom")
        }
    }

    private fun validateNamespace(namespace: JsonValue) {
        if (namespace != JsonValue.from(mapOf("type" to "namespace"))) {
            throw OpenAIInvalidDataException("'namespace' is invalid, received $namespace")
        }
    }

    /**
     * The search variant must carry the type string "tool_search", not "search", so the visitor
     * method name and the expected value differ.
     */
    private fun validateSearch(search: JsonValue) {
        if (search != JsonValue.from(mapOf("type" to "tool_search"))) {
            throw OpenAIInvalidDataException("'search' is invalid, received $search")
        }
    }

    private fun validateProgrammaticToolCalling(programmaticToolCalling: JsonValue) {
        // Valid if it matches the exact default format:
        if (programmaticToolCalling != JsonValue.from(mapOf("type" to "programmatic_tool_calling"))) {
            // The message quotes the rejected JsonValue in full, so it includes any extra fields
            // the caller sent.
            throw OpenAIInvalidDataException(
                "'programmaticToolCalling' is invalid, received $programmaticToolCalling"
            )
        }
    }

    private fun validateComputer(computer: JsonValue) {
        // Valid if it matches the exact default format:
        if (computer != JsonValue.from(mapOf("type" to "computer"))) {
            throw OpenAIInvalidDataException("'computer' is invalid, received $computer")
        }
    }

    /**
     * As with every JsonValue check in this class, an empty object or a value without a "type" key
     * does not equal the expected map and throws.
     */
    private fun validateApplyPatch(applyPatch: JsonValue) {
        // Valid if it matches the exact default format:
        if (applyPatch != JsonValue.from(mapOf("type" to "apply_patch"))) {
            throw OpenAIInvalidDataException("'applyPatch' is invalid, received $applyPatch")
        }
    }
}
