package com.velnerio.core.ai

import com.velnerio.core.ai.internal.StrictSchema

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Tiny builder for the *strict-compatible* JSON-Schema subset:
 * an object schema must have `additionalProperties: false` and list ALL of its
 * properties in `required`. That conflicts with "optional" fields, so optionality is
 * expressed with nullable union types instead (`{"anyOf": [{type: X}, {type: "null"}]}`),
 * i.e. the key is always present but its value may be null.
 */
object JsonSchemas {

    /**
     * Properties keep their argument order in both properties and required.
     */
    fun obj(
        vararg properties: Pair<String, JsonObject>,
        description: String? = null,
    ): JsonObject = buildJsonObject {
        put("type", "object")
        if (description != null) put("description", description)
        // A repeated name keeps only its last schema here, while required below is built from
        // every pair.
        put("properties", JsonObject(properties.toMap()))
        // Strict mode: every property must be listed as required.
        put("required", JsonArray(properties.map { JsonPrimitive(it.first) }))
        // Strict mode requires this on every object schema.
        put("additionalProperties", false)
    }

    fun string(description: String? = null, nullable: Boolean = false) =
        primitive(type = "string", description = description, nullable = nullable)

    fun integer(description: String? = null, nullable: Boolean = false) =
        primitive(type = "integer", description = description, nullable = nullable)

    fun number(description: String? = null, nullable: Boolean = false) =
        primitive(type = "number", description = description, nullable = nullable)

    fun boolean(description: String? = null, nullable: Boolean = false) =
        primitive(type = "boolean", description = description, nullable = nullable)

    fun enumOf(values: List<String>, description: String? = null, nullable: Boolean = false): JsonObject {
        val base = buildJsonObject {
            put("type", "string")
            // Duplicates are dropped in first-occurrence order, e.g. ["a","b","a"] becomes
            // ["a","b"].
            put("enum", JsonArray(values.distinct().map { JsonPrimitive(it) }))
            if (description != null) put("description", description)
        }
        // When nullable, the description stays inside the wrapped schema; the anyOf wrapper has
        // none.
        return if (nullable) nullable(base) else base
    }

    /**
     * Arrays take no nullable flag; wrap the result in nullable() when the value may be null.
     */
    fun array(items: JsonObject, description: String? = null): JsonObject = buildJsonObject {
        put("type", "array")
        if (description != null) put("description", description)
        put("items", items)
    }

    /** Wrap [schema] so null is also allowed; the key itself stays present (strict mode). */
    fun nullable(schema: JsonObject): JsonObject {
        // An existing nullable union is returned as is, so calling this twice never nests anyOf
        // wrappers.
        if (StrictSchema.isNullableUnion(schema)) return schema
        return buildJsonObject {
            put("anyOf", JsonArray(listOf(schema, NULL_SCHEMA)))
        }
    }

    /** The standard nullable field-anchor box (permille coords). */
    fun box(
        description: String = "Bounding box of this information on the page in permille (0-1000) " +
            "of image width/height; x1,y1 = top-left, x2,y2 = bottom-right. null if not visible.",
    ): JsonObject = nullable(
        obj(
            "x1" to integer(),
            "y1" to integer(),
            "x2" to integer(),
            "y2" to integer(),
            description = description,
        ),
    )

    /**
     * The standard "which OCR hint lines back this answer" field: a plain string array
     * of hint-line ids, without an enum of allowed ids. An empty array means no
     * supporting line.
     */
    fun lineIds(
        description: String = "Ids of the OCR hint lines (e.g. \"L3\") that contain this " +
            "information. Empty if none match.",
    ): JsonObject = array(string(), description = description)

    fun validate(schema: JsonObject): List<String> = StrictSchema.problems(schema)

    private fun primitive(type: String, description: String?, nullable: Boolean): JsonObject {
        val base = buildJsonObject {
            put("type", type)
            if (description != null) put("description", description)
        }
        // When nullable, the description stays inside the wrapped schema; the anyOf wrapper has
        // none.
        return if (nullable) nullable(base) else base
    }

    /**
     * One shared instance serves as the null alternative in every union.
     */
    private val NULL_SCHEMA = buildJsonObject { put("type", "null") }
}
