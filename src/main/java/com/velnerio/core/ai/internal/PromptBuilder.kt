package com.velnerio.core.ai.internal

import com.velnerio.core.ai.OcrHintLine
import kotlinx.serialization.json.JsonObject
import kotlin.math.roundToInt

/**
 * Turns the system instruction of each feature plus the OCR hint text into the final model input.
 * The system instruction is always followed by a fixed rules block (never invent values, cite OCR
 * line ids, 0-1000 coordinates); whatever a feature prepends is a domain description only.
 */
internal object PromptBuilder {

    private const val MAX_OCR_LINES = 600
    private const val MAX_OCR_TEXT = 200

    /** Fixed rules block appended to every system instruction. */
    const val SYSTEM_SUFFIX =
        "# Output rules\n" +
            "- Return only data that matches the requested JSON schema - no explanations, no markdown.\n" +
            "- Never invent, guess or complete values that are not visible on the page. " +
            "If a value is missing, unreadable or uncertain, return null (or an empty list).\n" +
            "- Boxes are integer coordinates in permille (0-1000) of the image width/height with the " +
            "origin at the top-left: x1,y1 = top-left corner, x2,y2 = bottom-right corner.\n" +
            "- When OCR hint lines are given, cite the ids (e.g. \"L3\") of the lines that contain " +
            "each value in the line_ids fields. OCR text can contain recognition errors - when it " +
            "disagrees with the image, trust the image."

    fun system(instructions: String, schemaInPrompt: JsonObject? = null): String = buildString {
        val feature = instructions.trim()
        if (feature.isNotEmpty()) {
            append(feature)
            append("\n\n")
        }
        append(SYSTEM_SUFFIX)
        if (schemaInPrompt != null) {
            append("\n\n")
            append("# Response format\n")
            append("Respond with exactly one JSON object (no code fences) that validates against this JSON Schema:\n")
            append(schemaInPrompt.toString())
        }
    }

    /** The user turn: the feature task followed by the compact OCR hint table. */
    fun userText(task: String, ocrLines: List<OcrHintLine>): String = buildString {
        append(task.trim())
        val table = ocrTable(ocrLines)
        if (table.isNotEmpty()) {
            append("\n\n")
            append(table)
        }
    }

    /** `id | x1,y1,x2,y2 | text` rows, newline-joined, empty string when there is nothing to show. */
    fun ocrTable(lines: List<OcrHintLine>): String {
        val rows = lines.asSequence()
            .mapIndexedNotNull { index, line ->
                val text = cleanText(line.text)
                if (text.isEmpty()) return@mapIndexedNotNull null
                val id = line.id.trim().ifEmpty { "${index + 1}" }
                val nr = line.box.normalized()
                "$id | ${permille(nr.left)},${permille(nr.top)},${permille(nr.right)},${permille(nr.bottom)} | $text"
            }
            .take(MAX_OCR_LINES)
            .toList()
        if (rows.isEmpty()) return ""
        return buildString {
            append("OCR hint lines from on-device text recognition (format: id | x1,y1,x2,y2 in permille 0-1000 | text):\n")
            append(rows.joinToString("\n"))
        }
    }

    /** Normalized 0-1 coordinate to the 0-1000 integer grid the response schemas expect. */
    fun permille(value: Float): Int = if (value.isNaN()) 0 else (value * 1000f).roundToInt().coerceIn(0, 1000)

    private fun cleanText(text: String): String =
        text.replace('\n', ' ').replace('\r', ' ').replace('|', '/').replace(Regex("\\s+"), " ").trim().take(MAX_OCR_TEXT)

    /** The JSON-Schema `name` field, sanitized and limited to 64 chars. */
    fun schemaName(raw: String): String =
        raw.replace(Regex("[^A-Za-z0-9_-]"), "_").trim(*charArrayOf()).take(64).ifEmpty { "document" }
}
