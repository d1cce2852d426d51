package com.velnerio.core.ai.internal

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put

/**
 * Normalises JSON schemas to strict structured-output form: additionalProperties=false,
 * every property required, optionality encoded by a nullable `anyOf` union, and the
 * unsupported keywords stripped.
 */
internal object StrictSchema {

    /**
     * Claude limits on union and optional parameters. [unionCount] and [optionalCount] are
     * the deterministic proxies checked against them: total union/optional node counts.
     */
    internal const val CLAUDE_MAX_UNION_PARAMS = 16
    internal const val CLAUDE_MAX_OPTIONAL_PARAMS = 24

    private val UNSUPPORTED = setOf(
        "minimum", "maximum", "exclusiveMinimum", "exclusiveMaximum", "multipleOf",
        "minLength", "maxLength", "pattern", "format", "minItems", "maxItems", "uniqueItems",
        "contains", "minContains", "maxContains", "minProperties", "maxProperties",
        "patternProperties", "propertyNames", "dependentRequired", "default", "examples",
        "\$schema", "\$id", "\$comment", "readOnly", "writeOnly", "deprecated",
        "if", "then", "else", "not", "oneOf",
    )

    private val NULL_SCHEMA = buildJsonObject { put("type", "null") }

    /**
     * Only the exact one-key form counts. A {"type":"null"} with a description is not treated as a
     * null branch.
     */
    fun isNullSchema(node: JsonObject): Boolean =
        node.size == 1 && (node["type"] as? JsonPrimitive)?.contentOrNull == "null"

    /**
     * True if [node] is an `anyOf` union with a `{"type":"null"}` branch, or has a `type`
     * array containing "null".
     */
    fun isNullableUnion(node: JsonObject): Boolean {
        // When anyOf is present, a type array on the same node is not examined.
        val anyOf = node["anyOf"]
        if (anyOf is JsonArray) {
            return anyOf.any { it is JsonObject && isNullSchema(it) }
        }
        val types = node["type"]
        if (types is JsonArray) {
            return types.any { it is JsonPrimitive && it.contentOrNull == "null" }
        }
        return false
    }

    fun isObjectSchema(node: JsonObject): Boolean {
        val type = (node["type"] as? JsonPrimitive)?.contentOrNull
        // A node without a type is an object schema when it has a properties object. normalizeNode
        // then adds "type":"object".
        return type == "object" || (type == null && node["properties"] is JsonObject)
    }

    private fun isArraySchema(node: JsonObject): Boolean =
        (node["type"] as? JsonPrimitive)?.contentOrNull == "array"

    /**
     * Strict-normalise [schema] root-to-leaf. Nullable unions take the canonical form
     * `anyOf [T, {"type":"null"}]`; unsupported keywords are stripped; a root that
     * normalises to an `anyOf` is unwrapped to its single non-null object branch.
     */
    fun normalize(schema: JsonObject): JsonObject {
        val node = normalizeNode(schema)
        if (isObjectSchema(node)) return node
        val nonNull = nonNullBranches(node)
        // A nullable object root, anyOf [object, null], is unwrapped to the object. Any other
        // non-object root is returned as is.
        return if (nonNull.size == 1 && isObjectSchema(nonNull[0])) nonNull[0] else node
    }

    private fun nonNullBranches(node: JsonObject): List<JsonObject> {
        val anyOf = node["anyOf"] as? JsonArray ?: return listOf(node)
        return anyOf.mapNotNull { it as? JsonObject }.filterNot { isNullSchema(it) }
    }

    private fun normalizeNode(node: JsonObject): JsonObject {
        // 1. Type arrays and anyOf unions are canonicalised first.
        val typeValue = node["type"]
        // Both union forms return early. Keyword stripping and object/array shaping happen when
        // each branch is normalised recursively.
        if (typeValue is JsonArray) return normalizeTypeArray(node, typeValue)
        val anyOfValue = node["anyOf"]
        if (anyOfValue is JsonArray) return normalizeAnyOf(node, anyOfValue)

        // 2. Strip unsupported keywords.
        val kept = LinkedHashMap<String, JsonElement>()
        for ((key, value) in node) {
            if (key !in UNSUPPORTED) kept[key] = value
        }

        // 3. Null enum members fold into a nullable union.
        val localEnum = kept["enum"] as? JsonArray
        if (localEnum != null && localEnum.any { it is JsonNull }) {
            kept["enum"] = JsonArray(localEnum.filterNot { it is JsonNull })
            // A null enum member becomes a nullable union. Example:
            // {"type":"string","enum":["a",null]} becomes anyOf [{"type":"string","enum":["a"]},
            // {"type":"null"}]. The recursive call sees no null members, so it does not loop.
            return nullableUnion(normalizeNode(JsonObject(kept)))
        }

        // 4. Object shape; 5. array items.
        when {
            isObjectSchema(JsonObject(kept)) -> {
                val props = kept["properties"] as? JsonObject
                val normalizedProps = LinkedHashMap<String, JsonElement>()
                props?.forEach { (name, sub) ->
                    normalizedProps[name] = if (sub is JsonObject) normalizeNode(sub) else sub
                }
                kept["type"] = JsonPrimitive("object")
                kept["properties"] = JsonObject(normalizedProps)
                // Every property becomes required, so optionality must already be expressed as a
                // nullable union inside the property.
                kept["required"] = JsonArray(normalizedProps.keys.map { JsonPrimitive(it) })
                kept["additionalProperties"] = JsonPrimitive(false)
            }
            isArraySchema(JsonObject(kept)) -> {
                val items = kept["items"] as? JsonObject
                // An array without an object items schema gets string items.
                kept["items"] = items?.let { normalizeNode(it) } ?: buildJsonObject {
                    put("type", "string")
                }
            }
        }

        // 6. Recurse into $defs / definitions if present.
        for (defKey in listOf("\$defs", "definitions")) {
            val defs = kept[defKey] as? JsonObject ?: continue
            val normalizedDefs = LinkedHashMap<String, JsonElement>()
            defs.forEach { (name, sub) ->
                normalizedDefs[name] = if (sub is JsonObject) normalizeNode(sub) else sub
            }
            kept[defKey] = JsonObject(normalizedDefs)
        }
        return JsonObject(kept)
    }

    private fun normalizeTypeArray(node: JsonObject, types: JsonArray): JsonObject {
        val names = types.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
        val distinct = names.distinct()
        val hasNull = "null" in distinct
        val nonNull = distinct.filterNot { it == "null" }
        val withoutType = LinkedHashMap(node).apply { remove("type") }
        // Inside a union, dropped "null" must also be filtered from any local enum.
        val localEnum = node["enum"] as? JsonArray
        if (localEnum != null) {
            withoutType["enum"] = JsonArray(localEnum.filterNot { it is JsonNull })
        }
        // A type array holding only "null" collapses to the bare null schema, and all other
        // keywords are dropped.
        if (nonNull.isEmpty()) return NULL_SCHEMA
        val branches = nonNull.map { typeName ->
            normalizeNode(JsonObject(LinkedHashMap(withoutType).apply {
                put("type", JsonPrimitive(typeName))
            }))
        }
        return if (branches.size == 1) {
            if (hasNull) nullableUnion(branches[0]) else branches[0]
        } else {
            // Duplicate type names are removed by distinct. Null, if present, always becomes the
            // last branch. Example: ["string","null","string"] gives anyOf [{"type":"string"},
            // {"type":"null"}].
            val all = branches + (if (hasNull) listOf(NULL_SCHEMA) else emptyList())
            JsonObject(mapOf("anyOf" to JsonArray(all)))
        }
    }

    private fun normalizeAnyOf(node: JsonObject, anyOf: JsonArray): JsonObject {
        var hasNull = false
        val branches = mutableListOf<JsonObject>()
        for (element in anyOf) {
            val branch = element as? JsonObject ?: continue
            val normalized = normalizeNode(branch)
            // Flatten a branch that itself normalised to a union (e.g. nullable scalar).
            val nested = normalized["anyOf"] as? JsonArray
            // Nested unions are flattened, and every null branch merges into one trailing null.
            // Example: anyOf [{"type":["string","null"]}, {"type":"integer"}] gives anyOf [string,
            // integer, null].
            if (nested != null) {
                for (nestedElement in nested) {
                    val nestedBranch = nestedElement as? JsonObject ?: continue
                    if (isNullSchema(nestedBranch)) hasNull = true else branches += nestedBranch
                }
            } else if (isNullSchema(normalized)) {
                hasNull = true
            } else {
                branches += normalized
            }
        }
        val unionDescription = node["description"]
        // A lone non-null branch takes the union's description unless it has its own.
        if (branches.size == 1 && unionDescription != null && branches[0]["description"] == null) {
            branches[0] = JsonObject(LinkedHashMap(branches[0]).apply { put("description", unionDescription) })
        }
        // An anyOf with no object branches, or only null branches, collapses to the null schema.
        if (branches.isEmpty()) return NULL_SCHEMA
        // A single non-null branch without null is returned bare, not wrapped in anyOf.
        if (branches.size == 1 && !hasNull) return branches[0]
        val all = branches + (if (hasNull) listOf(NULL_SCHEMA) else emptyList())
        // Sibling keywords of anyOf other than description are not carried into the result.
        val result = mutableMapOf<String, JsonElement>("anyOf" to JsonArray(all))
        // Keep the union's description on the union parent.
        if (unionDescription != null && branches.size > 1) result["description"] = unionDescription
        return JsonObject(result)
    }

    /**
     * This skips wrapping when the schema is already nullable, so no second null branch is added.
     */
    private fun nullableUnion(schema: JsonObject): JsonObject =
        if (isNullableUnion(schema)) schema
        else JsonObject(mapOf("anyOf" to JsonArray(listOf(schema, NULL_SCHEMA))))

    /** Every strict-form violation in [schema], not only the first. */
    fun problems(schema: JsonObject): List<String> {
        val out = mutableListOf<String>()
        if (!isObjectSchema(schema)) out += "\$: root must be an object schema"
        collectProblems(schema, "\$", out)
        return out
    }

    private fun collectProblems(node: JsonObject, path: String, out: MutableList<String>) {
        for (key in node.keys.filter { it in UNSUPPORTED }) {
            out += "$path: unsupported keyword '$key'"
        }
        if (node["type"] is JsonArray) {
            out += "$path: use anyOf with {\"type\":\"null\"} instead of a type array"
        }
        val anyOf = node["anyOf"]
        // For a union node, only its branches are checked further. Object, array and leaf rules do
        // not apply to the union node itself.
        if (anyOf != null) {
            val branches = (anyOf as? JsonArray)?.mapNotNull { it as? JsonObject } ?: emptyList()
            if (branches.isEmpty()) out += "$path: empty anyOf"
            branches.forEachIndexed { i, branch -> collectProblems(branch, "$path.anyOf[$i]", out) }
            return
        }
        when {
            isObjectSchema(node) -> {
                val props = node["properties"] as? JsonObject
                if (props == null) out += "$path: object without properties"
                if ((node["additionalProperties"] as? JsonPrimitive)?.contentOrNull != "false") {
                    out += "$path: additionalProperties must be false"
                }
                val required = (node["required"] as? JsonArray)
                    ?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull } ?: emptyList()
                val keys = props?.keys ?: emptySet()
                // This is a set comparison, so duplicate or reordered required entries still pass.
                if (required.toSet() != keys) {
                    out += "$path: required must list every property"
                }
                props?.forEach { (name, sub) ->
                    if (sub is JsonObject) collectProblems(sub, "$path.$name", out)
                    else out += "$path.$name: not a schema"
                }
            }
            isArraySchema(node) -> {
                val items = node["items"] as? JsonObject
                if (items == null) out += "$path: array without items"
                else collectProblems(items, "$path[]", out)
            }
            else -> {
                val enum = node["enum"] as? JsonArray
                if (enum != null && enum.isEmpty()) out += "$path: empty enum"
                // A leaf with no type, enum, \$ref or const is not enforceable.
                if (node["type"] == null && enum == null &&
                    node["\$ref"] == null && node["const"] == null
                ) {
                    out += "$path: missing type"
                }
            }
        }
    }

    /** Total union-parameter proxy: every union node plus every `type` array. */
    fun unionCount(node: JsonObject): Int {
        var count = 0
        val anyOf = node["anyOf"] as? JsonArray
        // An anyOf with fewer than two entries is not counted. A type array counts once however
        // many types it lists. $defs are not visited.
        if ((anyOf != null && anyOf.size >= 2) || node["type"] is JsonArray) count += 1
        anyOf?.forEach { (it as? JsonObject)?.let { c -> count += unionCount(c) } }
        (node["properties"] as? JsonObject)?.values?.forEach { sub ->
            (sub as? JsonObject)?.let { count += unionCount(it) }
        }
        (node["items"] as? JsonObject)?.let { count += unionCount(it) }
        return count
    }

    /** Optional-parameter proxy: properties absent from `required`, anywhere in the tree. */
    fun optionalCount(node: JsonObject): Int {
        var count = 0
        val props = node["properties"] as? JsonObject
        if (props != null) {
            val required = ((node["required"] as? JsonArray)
                ?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull } ?: emptyList()).toSet()
            count += props.keys.count { it !in required }
            props.values.forEach { sub -> (sub as? JsonObject)?.let { count += optionalCount(it) } }
        }
        (node["anyOf"] as? JsonArray)?.forEach { (it as? JsonObject)?.let { c -> count += optionalCount(c) } }
        (node["items"] as? JsonObject)?.let { count += optionalCount(it) }
        return count
    }

    /**
     * Claude-constrained form of [schema]: normalises it and, if over the limits, relaxes it
     * just until both counts fit. Each relaxation turns a required nullable-union property
     * with a single non-null branch into an optional, non-nullable property, spending one
     * excess union and one optional slot.
     *
     * Null when the normalised schema is not an object schema or cannot be made to fit.
     */
    fun forClaude(schema: JsonObject): JsonObject? {
        val normalized = normalize(schema)
        if (!isObjectSchema(normalized)) return null
        if (fitsClaude(normalized)) return normalized
        // If only the optional count is over the limit, optionalLeft starts at zero or below.
        // relax then changes nothing, and the result is null.
        val budget = Budget(
            excessUnions = unionCount(normalized) - CLAUDE_MAX_UNION_PARAMS,
            optionalLeft = CLAUDE_MAX_OPTIONAL_PARAMS - optionalCount(normalized),
        )
        // The budget is shared by both passes, and each relaxation spends one from each side: a
        // required anyOf [T, null] property becomes optional T. This removes one union node and
        // adds one optional property. Example: 20 unions and 0 optionals gives excessUnions 4 and
        // optionalLeft 24, so up to four properties are relaxed.
        var relaxed = relax(normalized, objectsOnly = true, budget)
        // Non-object branches are relaxed only when the object-only pass fell short.
        if (budget.excessUnions > 0 && budget.optionalLeft > 0) {
            relaxed = relax(relaxed, objectsOnly = false, budget)
        }
        return if (fitsClaude(relaxed)) relaxed else null
    }

    fun fitsClaude(schema: JsonObject): Boolean =
        unionCount(schema) <= CLAUDE_MAX_UNION_PARAMS &&
            optionalCount(schema) <= CLAUDE_MAX_OPTIONAL_PARAMS

    /**
     * Drops nullable unions from required properties while the budget lasts.
     * [objectsOnly]: only properties whose single non-null branch is an object schema.
     */
    private fun relax(node: JsonObject, objectsOnly: Boolean, budget: Budget): JsonObject {
        // Budget is mutable and shared across the recursion, so relaxations are taken depth-first:
        // anyOf branches, then items, then properties in declaration order, until either counter
        // reaches zero.
        if (budget.excessUnions <= 0 || budget.optionalLeft <= 0) return node
        val out = LinkedHashMap<String, JsonElement>(node)
        (node["anyOf"] as? JsonArray)?.let { branches ->
            out["anyOf"] = JsonArray(branches.map { b ->
                if (b is JsonObject) relax(b, objectsOnly, budget) else b
            })
        }
        (node["items"] as? JsonObject)?.let { out["items"] = relax(it, objectsOnly, budget) }
        val props = node["properties"] as? JsonObject ?: return JsonObject(out)
        val required = ((node["required"] as? JsonArray)
            ?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull } ?: emptyList()).toMutableList()
        val newProps = LinkedHashMap<String, JsonElement>()
        // This local shadows the relax parameter, so within this lambda node refers to the
        // property schema.
        props.forEach { (name, sub) ->
            var node = sub as? JsonObject
            // Drop: budget remains, the property is a required nullable union with a single
            // non-null branch (an object branch on the first pass); it becomes optional and
            // is replaced by that branch.
            if (budget.excessUnions > 0 && budget.optionalLeft > 0 && node != null &&
                isNullableUnion(node) && name in required
            ) {
                // Only unions with exactly one non-null branch qualify. Unions of two or more real
                // types keep their anyOf and stay required.
                val branch = nonNullBranches(node).singleOrNull()
                if (branch != null && (!objectsOnly || isObjectSchema(branch))) {
                    required.remove(name)
                    budget.excessUnions--
                    budget.optionalLeft--
                    node = branch
                }
            }
            // Recursion runs on the replacement branch, so properties nested inside a relaxed
            // object can also be relaxed.
            newProps[name] = node?.let { relax(it, objectsOnly, budget) } ?: sub
        }
        out["properties"] = JsonObject(newProps)
        out["required"] = JsonArray(required.map { JsonPrimitive(it) })
        return JsonObject(out)
    }

    /**
     * It is mutated in place by relax and carries the remaining allowance from the first pass into
     * the second.
     */
    private class Budget(var excessUnions: Int, var optionalLeft: Int)

    /**
     * Best-effort re-fill: properties absent from [value] are filled with a default for
     * their schema (an empty array for array schemas, otherwise null); present objects and
     * array items are filled recursively. A [JsonNull] value is returned unchanged.
     */
    fun fillMissing(value: JsonElement, schema: JsonObject): JsonElement {
        if (value is JsonNull) return value
        /**
         * Normalising first turns type arrays and null enums into anyOf. If no non-null branch
         * matches the value's kind, the value is returned unchanged.
         */
        val branch = pickBranch(value, normalizeNodeSafe(schema)) ?: return value
        if (value is JsonObject && isObjectSchema(branch)) {
            val props = branch["properties"] as? JsonObject ?: return value
            val out = LinkedHashMap<String, JsonElement>(value)
            props.forEach { (name, sub) ->
                val propSchema = sub as? JsonObject ?: return@forEach
                val present = value[name]
                // Keys present in the value but absent from the schema are kept. Only missing
                // schema properties are added.
                out[name] = if (present == null) defaultFor(propSchema) else fillMissing(present, propSchema)
            }
            return JsonObject(out)
        }
        if (value is JsonArray && isArraySchema(branch)) {
            val items = branch["items"] as? JsonObject ?: return value
            return JsonArray(value.map { fillMissing(it, items) })
        }
        return value
    }

    /**
     * Any failure during normalisation falls back to the raw schema, so filling never throws from
     * this step.
     */
    private fun normalizeNodeSafe(schema: JsonObject): JsonObject =
        try {
            normalizeNode(schema)
        } catch (e: Throwable) {
            schema
        }

    /** First non-null branch matching the value's kind; any first branch for scalars. */
    private fun pickBranch(value: JsonElement, schema: JsonObject): JsonObject? {
        val branches = nonNullBranches(schema)
        return when (value) {
            is JsonObject -> branches.firstOrNull { isObjectSchema(it) }
            is JsonArray -> branches.firstOrNull { isArraySchema(it) }
            else -> branches.firstOrNull()
        }
    }

    private fun defaultFor(schema: JsonObject): JsonElement {
        val node = normalizeNodeSafe(schema)
        return when {
            // This is checked before the array case, so a nullable array defaults to null. Only a
            // non-nullable array schema gets [].
            isNullableUnion(node) -> JsonNull
            isArraySchema(node) -> JsonArray(emptyList())
            else -> JsonNull
        }
    }
}
