/*
 * Checks whether a map of JSON properties forms one acceptable input item for a Live decision, and
 * throws OpenAIInvalidDataException when it does not. validate wraps the map as a JsonValue and
 * hands it to isItem. isItem picks a shape checker from the "type" field, and for messages from
 * "role". Each shape checker descends into content or output arrays through part checkers chosen
 * by each part's own "type". Every check is a pure predicate that stops at the first mismatch, so
 * no state is shared and call order does not matter. The optional and required helpers decide how
 * absent, missing and JSON-null fields are treated.
 */
package com.openai.models.live

import com.openai.core.JsonValue
import com.openai.errors.OpenAIInvalidDataException
import kotlin.jvm.optionals.getOrNull

internal object DecisionInputItemValidation {

    /**
     * Returns normally when the properties describe a valid item and throws otherwise; the
     * exception carries one generic message and never names the field that failed.
     */
    fun validate(properties: Map<String, JsonValue?>): Unit {
        // Wrapping the map lets the top level use the same JsonValue accessors as the nested
        // values.
        val value: JsonValue = JsonValue.from(properties)
        if (!isItem(value)) {
            throw OpenAIInvalidDataException("Invalid Live Decision item")
        }
        return
    }

    /** Accepts an absent, missing or null value; otherwise defers to [accepts]. */
    private inline fun optional(value: JsonValue?, accepts: (JsonValue) -> Boolean): Boolean =
        value == null || value.isMissing() || value.isNull() || accepts(value)

    /** Rejects an absent, missing or null value; otherwise defers to [accepts]. */
    private inline fun required(value: JsonValue?, accepts: (JsonValue) -> Boolean): Boolean =
        value != null && !value.isMissing() && !value.isNull() && accepts(value)

    /**
     * Dispatches on the item's "type". A missing "type" key defaults to "message", so
     * {"role":"user","content":"hi"} is checked as a user message. A "type" that is present but
     * not a string, including JSON null, leaves asString empty, and the item is rejected before
     * any shape check runs.
     */
    private fun isItem(value: JsonValue): Boolean {
        // Anything other than a JSON object is rejected outright.
        val obj = value.asObject().getOrNull() ?: return false
        val typeName =
            obj.getOrDefault("type", JsonValue.from("message")).asString().getOrNull()
                ?: return false
        // Unknown types fall through to false. For messages, role selects the checker; a missing
        // or non-string role, or a role outside the four listed, rejects the item.
        return when (typeName) {
            "custom_tool_call_output" -> isCustomToolCallOutput(value)
            "custom_tool_call" -> isCustomToolCall(value)
            "function_call_output" -> isFunctionCallOutput(value)
            "message" ->
                when (obj["role"]?.asString()?.getOrNull()) {
                    "system" -> isSystemMessage(value)
                    "developer" -> isDeveloperMessage(value)
                    "user" -> isUserMessage(value)
                    "assistant" -> isAssistantMessage(value)
                    else -> false
                }
            "function_call" -> isFunctionCall(value)
            else -> false
        }
    }

    /**
     * A user message needs string or array content and role "user"; id must be a string if given.
     * type may be absent or "message". isItem only routes here in those two cases, so this type
     * check repeats that rule.
     */
    private fun isUserMessage(value: JsonValue): Boolean {
        val obj = value.asObject().getOrNull() ?: return false
        // Because && short-circuits, the containsKey guard runs first and keeps the following !!
        // from throwing when role is absent.
        return required(obj["content"]) { isUserMessageContent(it) } &&
            obj.containsKey("role") &&
            obj["role"]!!.asString().getOrNull() == "user" &&
            optional(obj["id"]) { it.asString().isPresent } &&
            optional(obj["type"]) { it.asString().getOrNull() == "message" }
    }

    /**
     * Content is either a plain string or an array whose every element is an accepted part. An
     * empty array passes because all() over no elements is true. An array holding a bare string,
     * such as ["hi"], fails because each element must be an object with a known type.
     */
    private fun isUserMessageContent(value: JsonValue): Boolean =
        when {
            value.asString().isPresent -> true
            // getOrNull()?.all(...) == true turns a non-array, which gives null here, into false.
            value.asArray().getOrNull()?.all { it.isUserMessageContentDecisionInputItemValidationUserMessageContentItem() } ==
                true -> true
            else -> false
        }

    /**
     * Picks the part checker from the part's own "type". A part that is not an object, has no
     * type, or has a type other than input_text, input_json or input_image is rejected.
     */
    private fun JsonValue.isUserMessageContentDecisionInputItemValidationUserMessageContentItem(): Boolean =
        when (asObject().getOrNull()?.get("type")?.asString()?.getOrNull()) {
            "input_text" -> isUserMessageContentDecisionInputItemValidationUserMessageContentItemInputText()
            "input_json" -> isUserMessageContentDecisionInputItemValidationUserMessageContentItemInputJson()
            "input_image" -> isUserMessageContentDecisionInputItemValidationUserMessageContentItemInputImage()
            else -> false
        }

    /**
     * A text part must hold a non-null string under "text"; {"type":"input_text","text":5} fails
     * the asString test.
     */
    private fun JsonValue.isUserMessageContentDecisionInputItemValidationUserMessageContentItemInputText(): Boolean {
        val obj = asObject().getOrNull() ?: return false
        // Applies the same rule as required, written inline: the key is present, the value is
        // neither missing nor null, and it is a string.
        return obj.containsKey("text") && obj["text"]!!.let { !it.isMissing() && !it.isNull() && it.asString().isPresent } &&
            obj.containsKey("type") &&
            obj["type"]!!.asString().getOrNull() == "input_text"
    }

    /**
     * An image part needs a string image_url. detail may be omitted or null; otherwise it must be
     * one of four fixed strings.
     */
    private fun JsonValue.isUserMessageContentDecisionInputItemValidationUserMessageContentItemInputImage(): Boolean {
        val obj = asObject().getOrNull() ?: return false
        return (
            obj.containsKey("image_url") &&
                obj["image_url"]!!.let { !it.isMissing() && !it.isNull() && it.asString().isPresent }
            ) &&
            obj.containsKey("type") &&
            obj["type"]!!.asString().getOrNull() == "input_image" &&
            optional(obj["detail"]) {
                // A non-string detail gives null here, which matches none of the allowed values
                // and so fails.
                val str = it.asString().getOrNull()
                str == "low" || str == "high" || str == "auto" || str == "original"
            }
    }

    /**
     * A JSON part carries its payload under "data", which must be present, non-null and pass the
     * object-or-array-of-objects test below.
     */
    private fun JsonValue.isUserMessageContentDecisionInputItemValidationUserMessageContentItemInputJson(): Boolean {
        val obj = asObject().getOrNull() ?: return false
        return obj.containsKey("data") &&
            obj["data"]!!.let { !it.isMissing() && !it.isNull() && it.isUserMessageContentDecisionInputItemValidationUserMessageContentItemInputJsonData() } &&
            obj.containsKey("type") &&
            obj["type"]!!.asString().getOrNull() == "input_json"
    }

    /**
     * Accepts a single object, or an array in which every element is an object. [{"a":1},{}]
     * passes, [{"a":1},2] fails, and [] passes because all() is vacuously true; strings and
     * numbers fail.
     */
    private fun JsonValue.isUserMessageContentDecisionInputItemValidationUserMessageContentItemInputJsonData(): Boolean =
        when {
            isUserMessageContentDecisionInputItemValidationUserMessageContentItemInputJsonDataLiveDecisionJsonObject() -> true
            asArray().getOrNull()?.all { it.asObject().isPresent } == true -> true
            else -> false
        }

    private fun JsonValue.isUserMessageContentDecisionInputItemValidationUserMessageContentItemInputJsonDataLiveDecisionJsonObject(): Boolean =
        asObject().isPresent

    /**
     * Developer messages follow the user-message rules, except that role must be "developer" and
     * array content may hold only input_text parts.
     */
    private fun isDeveloperMessage(value: JsonValue): Boolean {
        val obj = value.asObject().getOrNull() ?: return false
        return required(obj["content"]) { isDeveloperMessageContent(it) } &&
            obj.containsKey("role") &&
            obj["role"]!!.asString().getOrNull() == "developer" &&
            optional(obj["id"]) { it.asString().isPresent } &&
            optional(obj["type"]) { it.asString().getOrNull() == "message" }
    }

    /**
     * Accepts a string or an array of input_text parts. Image and JSON parts are not accepted
     * here, and an empty array passes.
     */
    private fun isDeveloperMessageContent(value: JsonValue): Boolean =
        when {
            value.asString().isPresent -> true
            value.asArray().getOrNull()?.all { it.isDeveloperMessageContentLiveDecisionInputTextParam() } == true ->
                true
            else -> false
        }

    /**
     * Applies the same text-part rule as the user-message input_text check.
     */
    private fun JsonValue.isDeveloperMessageContentLiveDecisionInputTextParam(): Boolean {
        val obj = asObject().getOrNull() ?: return false
        return obj.containsKey("text") && obj["text"]!!.let { !it.isMissing() && !it.isNull() && it.asString().isPresent } &&
            obj.containsKey("type") &&
            obj["type"]!!.asString().getOrNull() == "input_text"
    }

    /**
     * System messages mirror developer messages, with role "system".
     */
    private fun isSystemMessage(value: JsonValue): Boolean {
        val obj = value.asObject().getOrNull() ?: return false
        return required(obj["content"]) { isSystemMessageContent(it) } &&
            obj.containsKey("role") &&
            obj["role"]!!.asString().getOrNull() == "system" &&
            optional(obj["id"]) { it.asString().isPresent } &&
            optional(obj["type"]) { it.asString().getOrNull() == "message" }
    }

    /**
     * Accepts a string or an array made only of input_text parts.
     */
    private fun isSystemMessageContent(value: JsonValue): Boolean =
        when {
            value.asString().isPresent -> true
            value.asArray().getOrNull()?.all { it.isSystemMessageContentLiveDecisionInputTextParam() } == true -> true
            else -> false
        }

    /**
     * Identical in effect to the developer text-part check.
     */
    private fun JsonValue.isSystemMessageContentLiveDecisionInputTextParam(): Boolean {
        val obj = asObject().getOrNull() ?: return false
        return obj.containsKey("text") && obj["text"]!!.let { !it.isMissing() && !it.isNull() && it.asString().isPresent } &&
            obj.containsKey("type") &&
            obj["type"]!!.asString().getOrNull() == "input_text"
    }

    /**
     * Assistant messages add an optional phase, limited to commentary or final_answer. Their
     * content parts use output_text and refusal rather than the input part types.
     */
    private fun isAssistantMessage(value: JsonValue): Boolean {
        val obj = value.asObject().getOrNull() ?: return false
        return required(obj["content"]) { isAssistantMessageContent(it) } &&
            obj.containsKey("role") &&
            obj["role"]!!.asString().getOrNull() == "assistant" &&
            optional(obj["id"]) { it.asString().isPresent } &&
            optional(obj["phase"]) {
                // A phase that is present but not a string yields null and fails the comparison.
                val str = it.asString().getOrNull()
                str == "commentary" || str == "final_answer"
            } &&
            optional(obj["type"]) { it.asString().getOrNull() == "message" }
    }

    /**
     * Accepts a string, or an array whose parts are each output_text or refusal objects; an
     * input_text part is rejected here.
     */
    private fun isAssistantMessageContent(value: JsonValue): Boolean =
        when {
            value.asString().isPresent -> true
            value.asArray().getOrNull()?.all { it.isAssistantMessageContentDecisionInputItemValidationAssistantMessageContentItem() } == true ->
                true
            else -> false
        }

    /**
     * Dispatches on the part's type; any other type, or a part that is not an object, fails.
     */
    private fun JsonValue.isAssistantMessageContentDecisionInputItemValidationAssistantMessageContentItem(): Boolean =
        when (asObject().getOrNull()?.get("type")?.asString()?.getOrNull()) {
            "output_text" ->
                isAssistantMessageContentDecisionInputItemValidationAssistantMessageContentItemOutputText()
            "refusal" -> isAssistantMessageContentDecisionInputItemValidationAssistantMessageContentItemRefusal()
            else -> false
        }

    /**
     * An output_text part needs a non-null string under "text".
     */
    private fun JsonValue.isAssistantMessageContentDecisionInputItemValidationAssistantMessageContentItemOutputText(): Boolean {
        val obj = asObject().getOrNull() ?: return false
        return obj.containsKey("text") && obj["text"]!!.let { !it.isMissing() && !it.isNull() && it.asString().isPresent } &&
            obj.containsKey("type") &&
            obj["type"]!!.asString().getOrNull() == "output_text"
    }

    /**
     * A refusal part keeps its string under the "refusal" key, not "text".
     */
    private fun JsonValue.isAssistantMessageContentDecisionInputItemValidationAssistantMessageContentItemRefusal(): Boolean {
        val obj = asObject().getOrNull() ?: return false
        return obj.containsKey("refusal") &&
            obj["refusal"]!!.let { !it.isMissing() && !it.isNull() && it.asString().isPresent } &&
            obj.containsKey("type") &&
            obj["type"]!!.asString().getOrNull() == "refusal"
    }

    /**
     * A function call needs non-null string arguments, call_id and name, with type
     * "function_call". id and namespace are optional strings, and status, if given, must be one of
     * three states. arguments is only checked to be a string and is never parsed, so "{not json"
     * passes.
     */
    private fun isFunctionCall(value: JsonValue): Boolean {
        val obj = value.asObject().getOrNull() ?: return false
        return obj.containsKey("arguments") && obj["arguments"]!!.let { !it.isMissing() && !it.isNull() && it.asString().isPresent } &&
            obj.containsKey("call_id") &&
            obj["call_id"]!!.let { !it.isMissing() && !it.isNull() && it.asString().isPresent } &&
            obj.containsKey("name") && obj["name"]!!.let { !it.isMissing() && !it.isNull() && it.asString().isPresent } &&
            obj.containsKey("type") &&
            obj["type"]!!.asString().getOrNull() == "function_call" &&
            optional(obj["id"]) { it.asString().isPresent } &&
            optional(obj["namespace"]) { it.asString().isPresent } &&
            optional(obj["status"]) {
                // A status such as "failed", or a non-string value, fails the whole item.
                val str = it.asString().getOrNull()
                str == "in_progress" || str == "completed" || str == "incomplete"
            }
    }

    /**
     * A function call output pairs a string call_id with an output that is a string or an array of
     * text and image parts. id and status follow the function-call rules.
     */
    private fun isFunctionCallOutput(value: JsonValue): Boolean {
        val obj = value.asObject().getOrNull() ?: return false
        // A missing or null output is rejected before isFunctionCallOutputOutput runs, so that
        // helper only sees a real value.
        return obj.containsKey("call_id") && obj["call_id"]!!.let { !it.isMissing() && !it.isNull() && it.asString().isPresent } &&
            obj.containsKey("output") &&
            obj["output"]!!.let { !it.isMissing() && !it.isNull() && isFunctionCallOutputOutput(it) } &&
            obj.containsKey("type") &&
            obj["type"]!!.asString().getOrNull() == "function_call_output" &&
            optional(obj["id"]) { it.asString().isPresent } &&
            optional(obj["status"]) {
                val str = it.asString().getOrNull()
                str == "in_progress" || str == "completed" || str == "incomplete"
            }
    }

    /**
     * Accepts a string, or an array whose elements are each input_text or input_image parts.
     * input_json parts are not allowed in tool output, and an empty array passes.
     */
    private fun isFunctionCallOutputOutput(value: JsonValue): Boolean =
        when {
            value.asString().isPresent -> true
            value.asArray().getOrNull()?.all { it.isFunctionCallOutputOutputDecisionInputItemValidationFunctionCallOutputOutputItem() } == true ->
                true
            else -> false
        }

    /**
     * Only the input_text and input_image types reach a checker; everything else is rejected.
     */
    private fun JsonValue.isFunctionCallOutputOutputDecisionInputItemValidationFunctionCallOutputOutputItem(): Boolean =
        when (asObject().getOrNull()?.get("type")?.asString()?.getOrNull()) {
            "input_text" ->
                isFunctionCallOutputOutputDecisionInputItemValidationFunctionCallOutputOutputItemInputText()
            "input_image" ->
                isFunctionCallOutputOutputDecisionInputItemValidationFunctionCallOutputOutputItemInputImage()
            else -> false
        }

    /**
     * Applies the same text-part rule as message content.
     */
    private fun JsonValue.isFunctionCallOutputOutputDecisionInputItemValidationFunctionCallOutputOutputItemInputText(): Boolean {
        val obj = asObject().getOrNull() ?: return false
        return obj.containsKey("text") && obj["text"]!!.let { !it.isMissing() && !it.isNull() && it.asString().isPresent } &&
            obj.containsKey("type") &&
            obj["type"]!!.asString().getOrNull() == "input_text"
    }

    /**
     * Applies the same image rule as user content: a string image_url and an optional detail of
     * low, high, auto or original.
     */
    private fun JsonValue.isFunctionCallOutputOutputDecisionInputItemValidationFunctionCallOutputOutputItemInputImage(): Boolean {
        val obj = asObject().getOrNull() ?: return false
        return (
            obj.containsKey("image_url") &&
                obj["image_url"]!!.let { !it.isMissing() && !it.isNull() && it.asString().isPresent }
            ) &&
            obj.containsKey("type") &&
            obj["type"]!!.asString().getOrNull() == "input_image" &&
            optional(obj["detail"]) {
                val str = it.asString().getOrNull()
                str == "low" || str == "high" || str == "auto" || str == "original"
            }
    }

    /**
     * A custom tool call carries its payload as a free string under "input" instead of
     * "arguments". call_id, input and name are required strings, while id, namespace and status
     * follow the function-call rules.
     */
    private fun isCustomToolCall(value: JsonValue): Boolean {
        val obj = value.asObject().getOrNull() ?: return false
        return obj.containsKey("call_id") && obj["call_id"]!!.let { !it.isMissing() && !it.isNull() && it.asString().isPresent } &&
            obj.containsKey("input") && obj["input"]!!.let { !it.isMissing() && !it.isNull() && it.asString().isPresent } &&
            obj.containsKey("name") && obj["name"]!!.let { !it.isMissing() && !it.isNull() && it.asString().isPresent } &&
            obj.containsKey("type") &&
            obj["type"]!!.asString().getOrNull() == "custom_tool_call" &&
            optional(obj["id"]) { it.asString().isPresent } &&
            optional(obj["namespace"]) { it.asString().isPresent } &&
            optional(obj["status"]) {
                val str = it.asString().getOrNull()
                str == "in_progress" || str == "completed" || str == "incomplete"
            }
    }

    /**
     * Custom tool call outputs take the same shape as function call outputs and differ only in the
     * required type value.
     */
    private fun isCustomToolCallOutput(value: JsonValue): Boolean {
        val obj = value.asObject().getOrNull() ?: return false
        return obj.containsKey("call_id") && obj["call_id"]!!.let { !it.isMissing() && !it.isNull() && it.asString().isPresent } &&
            obj.containsKey("output") &&
            obj["output"]!!.let { !it.isMissing() && !it.isNull() && isCustomToolCallOutputOutput(it) } &&
            obj.containsKey("type") &&
            obj["type"]!!.asString().getOrNull() == "custom_tool_call_output" &&
            optional(obj["id"]) { it.asString().isPresent } &&
            optional(obj["status"]) {
                val str = it.asString().getOrNull()
                str == "in_progress" || str == "completed" || str == "incomplete"
            }
    }

    /**
     * Accepts a string, or an array of input_text and input_image parts; [] passes.
     */
    private fun isCustomToolCallOutputOutput(value: JsonValue): Boolean =
        when {
            value.asString().isPresent -> true
            value.asArray().getOrNull()?.all { it.isCustomToolCallOutputOutputDecisionInputItemValidationCustomToolCallOutputOutputItem() } == true ->
                true
            else -> false
        }

    /**
     * Dispatches on the part type and rejects anything besides the two allowed kinds.
     */
    private fun JsonValue.isCustomToolCallOutputOutputDecisionInputItemValidationCustomToolCallOutputOutputItem(): Boolean =
        when (asObject().getOrNull()?.get("type")?.asString()?.getOrNull()) {
            "input_text" ->
                isCustomToolCallOutputOutputDecisionInputItemValidationCustomToolCallOutputOutputItemInputText()
            "input_image" ->
                isCustomToolCallOutputOutputDecisionInputItemValidationCustomToolCallOutputOutputItemInputImage()
            else -> false
        }

    /**
     * A text part needs a non-null string under text and the type input_text.
     */
    private fun JsonValue.isCustomToolCallOutputOutputDecisionInputItemValidationCustomToolCallOutputOutputItemInputText(): Boolean {
        val obj = asObject().getOrNull() ?: return false
        return obj.containsKey("text") && obj["text"]!!.let { !it.isMissing() && !it.isNull() && it.asString().isPresent } &&
            obj.containsKey("type") &&
            obj["type"]!!.asString().getOrNull() == "input_text"
    }

    /**
     * Applies the same image_url and detail rules as the other two image checks.
     */
    private fun JsonValue.isCustomToolCallOutputOutputDecisionInputItemValidationCustomToolCallOutputOutputItemInputImage(): Boolean {
        val obj = asObject().getOrNull() ?: return false
        return (
            obj.containsKey("image_url") &&
                obj["image_url"]!!.let { !it.isMissing() && !it.isNull() && it.asString().isPresent }
            ) &&
            obj.containsKey("type") &&
            obj["type"]!!.asString().getOrNull() == "input_image" &&
            optional(obj["detail"]) {
                val str = it.asString().getOrNull()
                str == "low" || str == "high" || str == "auto" || str == "original"
            }
    }
}
