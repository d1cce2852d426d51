/*
 * Checks whichever ToolChoice variant the visitor is handed and throws if that variant is
 * malformed. Variants held as raw JsonValue are compared as a whole against a fixed one-key object
 * whose "type" names the tool. Typed variants call their own validate, so the check moves into
 * them. A mismatch throws OpenAIInvalidDataException naming the variant and printing the received
 * value. A normal return means the variant passed.
 */
package com.openai.models.live

import com.openai.core.JsonValue
import com.openai.errors.OpenAIInvalidDataException
import kotlin.collections.mapOf

/**
 * The visitor's result type is Unit because every visit reports failure only by throwing, never
 * through a returned value.
 */
private class ToolChoiceValidateVisitor : ResponsesDelegationUpdateConfig.ToolChoice.CurrentVisitor<Unit> {

    /**
     * The code interpreter choice passes only when the whole received value equals {"type":
     * "code_interpreter"}.
     */
    override fun visitLiveSpecificCodeInterpreterParam(
        liveSpecificCodeInterpreterParam: JsonValue
    ) {
        liveSpecificCodeInterpreterParam.let {
            // For example, {"type": "computer"} arriving here is unequal and throws. Only the
            // matching one-key object gets past this test.
            if (
                it != JsonValue.from(mapOf("type" to "code_interpreter"))
            ) {
                // The message names the variant and embeds the received value through its string
                // form, so the bad input shows up in the error.
                throw OpenAIInvalidDataException(
                    "'liveSpecificCodeInterpreterParam' is invalid, received $it"
                )
            }
            it
        }
    }

    /**
     * This is the same whole-value check, with "computer" as the only accepted type string.
     */
    override fun visitLiveSpecificComputerParam(liveSpecificComputerParam: JsonValue) {
        liveSpecificComputerParam.let {
            if (
                it != JsonValue.from(mapOf("type" to "computer"))
            ) {
                throw OpenAIInvalidDataException(
                    "'liveSpecificComputerParam' is invalid, received $it"
                )
            }
            it
        }
    }

    /**
     * Custom tool choices carry their own fields, so their validate does the checking, and any
     * exception from it ends this visit unchanged.
     */
    override fun visitLiveSpecificCustomToolParam(
        param: ResponsesDelegationUpdateConfig.ToolChoice.LiveSpecificCustomToolParam,
    ) {
        param.validate()
    }

    /**
     * This passes only for {"type": "file_search"}; anything else throws with the file-search
     * variant name in the message.
     */
    override fun visitLiveSpecificFileSearchParam(liveSpecificFileSearchParam: JsonValue) {
        liveSpecificFileSearchParam.let {
            if (
                it != JsonValue.from(mapOf("type" to "file_search"))
            ) {
                throw OpenAIInvalidDataException(
                    "'liveSpecificFileSearchParam' is invalid, received $it"
                )
            }
            it
        }
    }

    /**
     * This passes only for {"type": "image_generation"}; any other value throws naming the
     * image-gen variant.
     */
    override fun visitLiveSpecificImageGenParam(liveSpecificImageGenParam: JsonValue) {
        liveSpecificImageGenParam.let {
            if (
                it !=
                        JsonValue.from(
                            mapOf("type" to "image_generation")
                        )
            ) {
                throw OpenAIInvalidDataException(
                    "'liveSpecificImageGenParam' is invalid, received $it"
                )
            }
            it
        }
    }

    /**
     * This passes only for {"type": "programmatic_tool_calling"}.
     */
    override fun visitLiveSpecificProgrammaticToolCallingParam(
        liveSpecificProgrammaticToolCallingParam: JsonValue
    ) {
        liveSpecificProgrammaticToolCallingParam.let {
            if (
                it !=
                        JsonValue.from(
                            mapOf("type" to "programmatic_tool_calling")
                        )
            ) {
                throw OpenAIInvalidDataException(
                    "'liveSpecificProgrammaticToolCallingParam' is invalid, received $it"
                )
            }
            it
        }
    }

    /**
     * This passes only for {"type": "web_search"}. The preview variant has its own expected
     * object, so {"type": "web_search_preview"} fails here.
     */
    override fun visitLiveSpecificWebSearchParam(liveSpecificWebSearchParam: JsonValue) {
        liveSpecificWebSearchParam.let {
            if (
                it != JsonValue.from(mapOf("type" to "web_search"))
            ) {
                throw OpenAIInvalidDataException(
                    "'liveSpecificWebSearchParam' is invalid, received $it"
                )
            }
            it
        }
    }

    /**
     * This passes only for {"type": "web_search_preview"}.
     */
    override fun visitLiveSpecificWebSearchPreviewParam(liveSpecificWebSearchPreviewParam: JsonValue) {
        liveSpecificWebSearchPreviewParam.let {
            if (
                it !=
                        JsonValue.from(
                            mapOf("type" to "web_search_preview")
                        )
            ) {
                throw OpenAIInvalidDataException(
                    "'liveSpecificWebSearchPreviewParam' is invalid, received $it"
                )
            }
            it
        }
    }

    /**
     * The enum variant defers to its own validate.
     */
    override fun visitLiveToolChoiceEnum(
        liveToolChoiceEnum: ResponsesDelegationUpdateConfig.ToolChoice.LiveToolChoiceEnum
    ) {
        liveToolChoiceEnum.validate()
    }

    /**
     * This passes only for {"type": "apply_patch"}. The message uses the variant name without the
     * Live prefix, as the method does.
     */
    override fun visitSpecificApplyPatch(specificApplyPatch: JsonValue) {
        specificApplyPatch.let {
            if (
                it != JsonValue.from(mapOf("type" to "apply_patch"))
            ) {
                throw OpenAIInvalidDataException(
                    "'specificApplyPatch' is invalid, received $it"
                )
            }
            it
        }
    }

    /**
     * This passes only for {"type": "shell"}.
     */
    override fun visitSpecificShell(specificShell: JsonValue) {
        specificShell.let {
            if (
                it != JsonValue.from(mapOf("type" to "shell"))
            ) {
                throw OpenAIInvalidDataException(
                    "'specificShell' is invalid, received $it"
                )
            }
            it
        }
    }

    /**
     * Function choices validate themselves; an exception from there ends this visit.
     */
    override fun visitLiveFunctionToolChoiceParam(
        param: ResponsesDelegationUpdateConfig.ToolChoice.LiveFunctionToolChoiceParam
    ) {
        param.validate()
    }

    /**
     * MCP choices validate themselves in the same way.
     */
    override fun visitLiveMcpToolChoiceParam(
            param: ResponsesDelegationUpdateConfig.ToolChoice.LiveMcpToolChoiceParam) {
        param.validate()
    }

    /**
     * Allowed-tools choices validate themselves; an exception thrown there leaves the visit
     * without a return.
     */
    override fun visitLiveAllowedToolsChoiceParam(
        param: ResponsesDelegationUpdateConfig.ToolChoice.LiveAllowedToolsChoiceParam
    ) {
        param.validate()
    }
}
