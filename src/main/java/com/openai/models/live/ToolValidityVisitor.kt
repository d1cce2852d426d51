package com.openai.models.live

import com.openai.core.JsonValue

/**
 * Non-throwing counterpart of ToolValidateVisitor. Fixed-shape tools score 1 on an exact match and
 * 0 otherwise, while function and shell return their own validity().
 */
@Suppress("DEPRECATION")
internal class ToolValidityVisitor : ResponsesDelegationConfig.Tool.CurrentVisitor<Int> {
    override fun visitFunction(function: FunctionTool): Int {
        return function.validity()
    }

    override fun visitWebSearch(webSearch: JsonValue): Int {
        // Valid if it matches the exact default format:
        return if (
            webSearch == JsonValue.from(mapOf("type" to "web_search"))
        )
            // Any extra key yields 0, because the whole object is compared rather than just
            // "type".
            1
        else 0
    }

    override fun visitFileSearch(fileSearch: JsonValue): Int {
        // Valid if it matches the exact default format:
        return if (
            fileSearch == JsonValue.from(mapOf("type" to "file_search"))
        )
            1
        else 0
    }

    override fun visitCodeInterpreter(codeInterpreter: JsonValue): Int {
        // Valid if it matches the exact default format:
        return if (
            codeInterpreter == JsonValue.from(mapOf("type" to "code_interpreter"))
        )
            1
        else 0
    }

    override fun visitShell(shell: ResponsesDelegationConfig.Tool.Shell): Int {
        return shell.validity()
    }

    override fun visitImageGeneration(imageGeneration: JsonValue): Int {
        // Valid if it matches the exact default format:
        return if (
            imageGeneration == JsonValue.from(mapOf("type" to "image_generation"))
        )
            1
        else 0
    }

    override fun visitMcp(mcp: JsonValue): Int {
        // Valid if it matches the exact default format:
        return if (
            mcp == JsonValue.from(mapOf("type" to "mcp"))
        )
            1
        else 0
    }

    override fun visitCustom(custom: JsonValue): Int {
        // Valid if it matches the exact default format:
        return if (
            custom == JsonValue.from(mapOf("type" to "custom"))
        )
            1
        else 0
    }

    override fun visitNamespace(namespace: JsonValue): Int {
        // Valid if it matches the exact default format:
        return if (
            namespace == JsonValue.from(mapOf("type" to "namespace"))
        )
            1
        else 0
    }

    /**
     * This accepts "tool_search", matching validateSearch. If the two strings differ, one visitor
     * passes what the other rejects.
     */
    override fun visitSearch(search: JsonValue): Int {
        return if (search == JsonValue.from(mapOf("type" to "tool_search")))
            1
        else 0
    }

    override fun visitProgrammaticToolCalling(programmaticToolCalling: JsonValue): Int {
        // Valid if it matches the exact default format:
        return if (
            programmaticToolCalling == JsonValue.from(mapOf("type" to "programmatic_tool_calling"))
        )
            1
        else 0
    }

    override fun visitComputer(computer: JsonValue): Int {
        // Valid if it matches the exact default format:
        return if (
            computer == JsonValue.from(mapOf("type" to "computer"))
        )
            1
        else 0
    }

    override fun visitApplyPatch(applyPatch: JsonValue): Int {
        // Valid if it matches the exact default format:
        return if (
            applyPatch == JsonValue.from(mapOf("type" to "apply_patch"))
        )
            1
        else 0
    }

    /**
     * Unrecognized variants and a null json both score 0 here and never throw.
     */
    override fun unknown(json: JsonValue?): Int {
        return 0
    }
}
