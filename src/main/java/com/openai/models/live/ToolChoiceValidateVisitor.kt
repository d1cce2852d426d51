/*
 * Checks one tool choice variant and returns normally when it passes. It throws
 * OpenAIInvalidDataException when a raw JSON hosted-tool variant does not match. Variants that
 * have their own model classes are checked by that class's validate(). Each hosted-tool variant,
 * carried as a bare JsonValue, is compared with a one-key object that is built fresh on every
 * call. The class keeps no state, so one instance can be reused for any number of checks.
 */
package com.openai.models.live

import com.openai.core.JsonValue
import com.openai.errors.OpenAIInvalidDataException
import com.openai.models.live.ResponsesDelegationConfig.ToolChoice.LiveAllowedToolsChoiceParam
import com.openai.models.live.ResponsesDelegationConfig.ToolChoice.LiveFunctionToolChoiceParam
import com.openai.models.live.ResponsesDelegationConfig.ToolChoice.LiveMcpToolChoiceParam
import com.openai.models.live.ResponsesDelegationConfig.ToolChoice.LiveSpecificCustomToolParam
import com.openai.models.live.ResponsesDelegationConfig.ToolChoice.LiveToolChoiceEnum

/**
 * Validates each tool choice variant. Hosted-tool variants must be exactly the
 * `{"type": ...}` object for their tool.
 */
internal class ToolChoiceValidateVisitor :
    ResponsesDelegationConfig.ToolChoice.CurrentVisitor<Unit> {
    /**
     * The enum's own validate() decides what is invalid here; this visitor adds no check of its
     * own.
     */
    override fun visitLiveToolChoiceEnum(liveToolChoiceEnum: LiveToolChoiceEnum) {
        liveToolChoiceEnum.validate()
    }

    /**
     * Structured variants like this one rely on their model's validate() for every rule, including
     * whether anything is thrown.
     */
    override fun visitLiveAllowedToolsChoiceParam(
        liveAllowedToolsChoiceParam: LiveAllowedToolsChoiceParam
    ) {
        liveAllowedToolsChoiceParam.validate()
    }

    override fun visitLiveFunctionToolChoiceParam(
        liveFunctionToolChoiceParam: LiveFunctionToolChoiceParam
    ) {
        liveFunctionToolChoiceParam.validate()
    }

    override fun visitLiveMcpToolChoiceParam(liveMcpToolChoiceParam: LiveMcpToolChoiceParam) {
        liveMcpToolChoiceParam.validate()
    }

    /**
     * The whole value is compared. {"type": "file_search"} passes. {"type": "file_search", "max":
     * 5} or {"type": "web_search"} throws, because an extra key or a different type string makes
     * the two values differ.
     */
    override fun visitLiveSpecificFileSearchParam(liveSpecificFileSearchParam: JsonValue) {
        if (liveSpecificFileSearchParam != JsonValue.from(mapOf("type" to "file_search"))) {
            // The message includes the received value, so the caller can see what actually
            // arrived.
            throw OpenAIInvalidDataException(
                "'liveSpecificFileSearchParam' is invalid, received $liveSpecificFileSearchParam"
            )
        }
    }

    /**
     * Same exact-match rule, with "web_search" as the only accepted type string.
     */
    override fun visitLiveSpecificWebSearchParam(liveSpecificWebSearchParam: JsonValue) {
        if (liveSpecificWebSearchParam != JsonValue.from(mapOf("type" to "web_search"))) {
            throw OpenAIInvalidDataException(
                "'liveSpecificWebSearchParam' is invalid, received $liveSpecificWebSearchParam"
            )
        }
    }

    override fun visitLiveSpecificWebSearchPreviewParam(
        liveSpecificWebSearchPreviewParam: JsonValue
    ) {
        // The match is on the full string, so a plain {"type": "web_search"} object fails this
        // check even though its type is a prefix of this one.
        if (liveSpecificWebSearchPreviewParam != JsonValue.from(mapOf("type" to "web_search_preview"))) {
            throw OpenAIInvalidDataException(
                "'liveSpecificWebSearchPreviewParam' is invalid, received $liveSpecificWebSearchPreviewParam"
            )
        }
    }

    /**
     * The accepted type string is "image_generation", which is not the shorter word used in the
     * method name.
     */
    override fun visitLiveSpecificImageGenParam(liveSpecificImageGenParam: JsonValue) {
        if (liveSpecificImageGenParam != JsonValue.from(mapOf("type" to "image_generation"))) {
            throw OpenAIInvalidDataException(
                "'liveSpecificImageGenParam' is invalid, received $liveSpecificImageGenParam"
            )
        }
    }

    override fun visitLiveSpecificComputerParam(liveSpecificComputerParam: JsonValue) {
        if (liveSpecificComputerParam != JsonValue.from(mapOf("type" to "computer"))) {
            throw OpenAIInvalidDataException(
                "'liveSpecificComputerParam' is invalid, received $liveSpecificComputerParam"
            )
        }
    }

    override fun visitLiveSpecificCodeInterpreterParam(liveSpecificCodeInterpreterParam: JsonValue) {
        if (liveSpecificCodeInterpreterParam != JsonValue.from(mapOf("type" to "code_interpreter"))) {
            throw OpenAIInvalidDataException(
                "'liveSpecificCodeInterpreterParam' is invalid, received $liveSpecificCodeInterpreterParam"
            )
        }
    }

    override fun visitLiveSpecificProgrammaticToolCallingParam(
        liveSpecificProgrammaticToolCallingParam: JsonValue
    ) {
        if (
            liveSpecificProgrammaticToolCallingParam !=
                JsonValue.from(mapOf("type" to "programmatic_tool_calling"))
        ) {
            throw OpenAIInvalidDataException(
                "'liveSpecificProgrammaticToolCallingParam' is invalid, received $liveSpecificProgrammaticToolCallingParam"
            )
        }
    }

    /**
     * The shell variant uses the same exact-match throw as the other hosted tools.
     */
    override fun visitSpecificShell(specificShell: JsonValue) {
        if (specificShell != JsonValue.from(mapOf("type" to "shell"))) {
            throw OpenAIInvalidDataException("'specificShell' is invalid, received $specificShell")
        }
    }

    /**
     * Like the enum and object variants, a custom tool choice carries a model of its own and is
     * checked by that model's validate().
     */
    override fun visitLiveSpecificCustomToolParam(
        liveSpecificCustomToolParam: LiveSpecificCustomToolParam
    ) {
        liveSpecificCustomToolParam.validate()
    }

    /**
     * Same rule for the last variant: only {"type": "apply_patch"} returns without throwing.
     */
    override fun visitSpecificApplyPatch(specificApplyPatch: JsonValue) {
        if (specificApplyPatch != JsonValue.from(mapOf("type" to "apply_patch"))) {
            throw OpenAIInvalidDataException(
                "'specificApplyPatch' is invalid, received $specificApplyPatch"
            )
        }
    }
}
