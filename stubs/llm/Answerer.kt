// Part of the LLM stand-in (see LlmStub.kt): no served package does a language model's work, so this
// computes every answer from the request itself. Each tool that the question names is called (in turn) with
// arguments that fit its input schema, taken from the question's words; once tool results are in, the
// answer text is built from them; an asked JSON schema gets JSON that fits it, filled from the OCR
// hint lines and text of the request.
package stubs.llm

import java.time.LocalDate
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive

/** One offered tool. */
class Tool(val name: String, val schema: JsonObject)

/** One tool result of the current turn. */
class ToolResult(val name: String, val content: String, val isError: Boolean)

/** The request, whichever API it came through. */
class Conversation(
    val system: String,
    val question: String,
    val tools: List<Tool>,
    val called: Set<String>,
    val results: List<ToolResult>,
    val schema: JsonObject?,
)

class Call(val name: String, val input: JsonObject)

/** Either tool calls or a text (for a JSON schema, the JSON text). */
class Reply(val text: String, val calls: List<Call>)

/** An OCR hint line: id, text and box in permille. */
class Line(val id: String, val text: String, val box: List<Int>?)

object Answerer {
    private val ocrRow = Regex("""^\s*(\S+)\s*\|\s*(\d+),(\d+),(\d+),(\d+)\s*\|\s*(.*)$""")
    private val number = Regex("""-?\d[\d,]*(\.\d+)?""")
    private val unit = Regex("""\d[\d,.]*\s*([A-Za-z가-힣]+)""")
    private val phone = Regex("""01\d[-\s.]?\d{3,4}[-\s.]?\d{4}""")
    private val date = Regex("""(\d{4})\s*[-./년]\s*(\d{1,2})\s*[-./월]\s*(\d{1,2})""")

    fun answer(c: Conversation): Reply {
        c.schema?.let { return Reply(fill(it, "", lines(c)).toString(), emptyList()) }
        val asked = c.question.lowercase()
        val named = c.tools.filter { it.name !in c.called && names(asked, it.name) }
            .sortedBy { asked.indexOf(it.name.lowercase()).let { i -> if (i < 0) asked.indexOf(it.name.lowercase().replace('_', ' ')) else i } }
        val resultsText = c.results.joinToString(" ") { r -> "${r.name}: ${summary(r.content)}" }
        // Named tools are called in the question's order, one a turn, so each sees the results before it.
        named.firstOrNull()?.let { return Reply("", listOf(Call(it.name, arguments(it, c, resultsText)))) }
        val text = when {
            resultsText.isNotEmpty() -> resultsText
            else -> Regex("""reply with (.+?)[.!]?\s*$""", RegexOption.IGNORE_CASE).find(c.question)?.groupValues?.get(1)
                ?: c.question.trim()
        }
        return Reply(text, emptyList())
    }

    /** A tool result in words: the leaf values of its JSON ("count 1, name 홍길동"), or its text. */
    private fun summary(content: String): String {
        val root = runCatching { kotlinx.serialization.json.Json.parseToJsonElement(content) }.getOrNull() ?: return content.trim().take(400)
        val leaves = ArrayList<String>()
        fun walk(key: String, e: JsonElement) {
            when (e) {
                is JsonObject -> e.forEach { (k, v) -> walk(k, v) }
                is JsonArray -> e.forEach { walk(key, it) }
                is JsonPrimitive -> if (e !is JsonNull) leaves += "$key ${e.content}".trim()
            }
        }
        walk("", root)
        return leaves.take(12).joinToString(", ")
    }

    private fun names(question: String, tool: String): Boolean {
        val n = tool.lowercase()
        return Regex("(^|[^a-z0-9_])" + Regex.escape(n) + "($|[^a-z0-9_])").containsMatchIn(question) ||
            (n.contains('_') && question.contains(n.replace('_', ' ')))
    }

    // region tool arguments from the question

    private fun arguments(tool: Tool, c: Conversation, resultsText: String): JsonObject {
        val props = tool.schema["properties"] as? JsonObject ?: return JsonObject(emptyMap())
        val required = (tool.schema["required"] as? JsonArray)?.mapNotNull { it.jsonPrimitive.contentOrNull }.orEmpty()
        // name=value (or name: value, a quoted text, a JSON array or object) given in the question.
        val given = props.keys.mapNotNull { name -> explicit(c.question, name)?.let { name to it } }.toMap()
        // The question without tool names and given values: the free words a string argument takes.
        var rest = c.question
        given.values.forEach { rest = rest.replace(it.second, " ") }
        c.tools.forEach { rest = rest.replace(it.name, " ", ignoreCase = true) }
        rest = rest.replace(Regex("\\s+"), " ").trim()
        val out = LinkedHashMap<String, JsonElement>()
        props.forEach { (name, raw) ->
            val schema = raw as? JsonObject ?: return@forEach
            val value = argument(schema, name, given[name]?.first, c.question, resultsText.ifEmpty { rest }, name in required)
            if (value != null) out[name] = value
        }
        return JsonObject(out)
    }

    /** The value given for [name] in [question], and the text it was given in. */
    private fun explicit(question: String, name: String): Pair<String, String>? {
        val m = Regex("""(?<![\w])${Regex.escape(name)}\s*[=:]\s*""").find(question) ?: return null
        val at = m.range.last + 1
        if (at >= question.length) return null
        val end = when (question[at]) {
            '"' -> question.indexOf('"', at + 1).let { if (it < 0) question.length else it + 1 }
            '[', '{' -> {
                var depth = 0
                var quoted = false
                var i = at
                while (i < question.length) {
                    val ch = question[i]
                    if (ch == '"' && (i == 0 || question[i - 1] != '\\')) quoted = !quoted
                    if (!quoted && (ch == '[' || ch == '{')) depth++
                    if (!quoted && (ch == ']' || ch == '}') && --depth == 0) break
                    i++
                }
                minOf(i + 1, question.length)
            }
            else -> Regex("\\s").find(question, at)?.range?.first ?: question.length
        }
        val value = question.substring(at, end)
        return value.removeSurrounding("\"") to question.substring(m.range.first, end)
    }

    private fun argument(schema: JsonObject, name: String, explicit: String?, question: String, free: String, required: Boolean): JsonElement? {
        val s = nonNull(schema)
        val enum = (s["enum"] as? JsonArray)?.mapNotNull { it.jsonPrimitive.contentOrNull }
        if (enum != null) {
            return (enum.firstOrNull { it == explicit } ?: enum.firstOrNull { question.contains(it, ignoreCase = true) }
                ?: if (required) enum.firstOrNull() else null)?.let { JsonPrimitive(it) }
        }
        val json = explicit?.takeIf { it.startsWith("[") || it.startsWith("{") }?.let { runCatching { kotlinx.serialization.json.Json.parseToJsonElement(it) }.getOrNull() }
        return when (type(s)) {
            "integer" -> (explicit ?: if (required) number.find(question)?.value else null)?.let { toLong(it) }?.let { JsonPrimitive(it) }
                ?: if (required) JsonPrimitive(0) else null
            "number" -> (explicit ?: if (required) number.find(question)?.value else null)?.let { toDouble(it) }?.let { JsonPrimitive(it) }
                ?: if (required) JsonPrimitive(0) else null
            "boolean" -> explicit?.toBooleanStrictOrNull()?.let { JsonPrimitive(it) }
                ?: if (required) JsonPrimitive(question.contains(name, ignoreCase = true)) else null
            "array" -> (json as? JsonArray) ?: explicit?.let { v -> JsonArray(v.split(',').filter { it.isNotBlank() }.map { JsonPrimitive(it.trim()) }) }
                ?: if (required) JsonArray(emptyList()) else null
            "object" -> (json as? JsonObject) ?: if (required) fill(s, name, listOf(Line("Q", question, null))) else null
            else -> (explicit ?: if (required) free else null)?.let { JsonPrimitive(it) }
        }
    }

    // endregion

    // region JSON that fits a schema, from the OCR lines

    /** The OCR hint rows of the request: the page text there is to read (the image itself is not read). */
    private fun lines(c: Conversation): List<Line> = c.question.lines().mapNotNull { l ->
        ocrRow.find(l)?.groupValues?.let { g -> Line(g[1], g[6].trim(), (2..5).map { g[it].toInt() }) }
    }

    private fun fill(schema: JsonObject, name: String, lines: List<Line>): JsonElement {
        val nullable = isNullable(schema)
        val s = nonNull(schema)
        val props = s["properties"] as? JsonObject
        // What the element is about: its name, its description and its fields' descriptions.
        val desc = listOfNotNull(descOf(s), name).plus(props?.values?.mapNotNull { (it as? JsonObject)?.let { p -> descOf(nonNull(p)) } }.orEmpty()).joinToString(" ")
        val words = keywords(name, desc)
        val line = pick(desc, words, lines)
        (s["enum"] as? JsonArray)?.let { values ->
            val all = values.mapNotNull { it.jsonPrimitive.contentOrNull }
            val hit = all.firstOrNull { v -> lines.any { it.text.contains(v, ignoreCase = true) } }
            return JsonPrimitive(hit ?: if (nullable) return JsonNull else all.firstOrNull() ?: "")
        }
        return when (type(s)) {
            "object" -> {
                if (props == null) return JsonObject(emptyMap())
                if (props.keys.containsAll(listOf("x1", "y1", "x2", "y2")) || props.keys.containsAll(listOf("left", "top"))) {
                    val boxes = lines.mapNotNull { it.box }
                    val box = boxes.takeIf { it.isNotEmpty() }?.let { b -> listOf(b.minOf { it[0] }, b.minOf { it[1] }, b.maxOf { it[2] }, b.maxOf { it[3] }) }
                        ?: return if (nullable) JsonNull else JsonObject(props.mapValues { JsonPrimitive(0) })
                    return JsonObject(props.mapValues { (k, _) -> JsonPrimitive(boxValue(k, box)) })
                }
                // A value read off the page (value, raw text, line ids, box) comes from the one line that fits best.
                val own = if (line != null && props.keys.any { it == "box" || it.contains("line") || it == "value" || it.contains("raw") }) listOf(line) else lines
                // Figures side by side (an amount per kind) each take only a line that names their kind.
                val apart = props.size > 1 && props.values.all { it is JsonObject && type(nonNull(it)) in setOf("integer", "number") }
                JsonObject(props.mapValues { (k, v) ->
                    (v as? JsonObject)?.let { p -> fill(p, k, if (apart) own.filter { l -> pick(k, keywords(k, descOf(nonNull(p)).orEmpty()), listOf(l)) != null } else own) } ?: JsonNull
                })
            }
            "array" -> {
                val items = s["items"] as? JsonObject ?: return JsonArray(emptyList())
                val max = (s["maxItems"] as? JsonPrimitive)?.intOrNull ?: 50
                val item = nonNull(items)
                val enum = (item["enum"] as? JsonArray)?.mapNotNull { it.jsonPrimitive.contentOrNull }
                when {
                    name.contains("line") && name.contains("id") -> JsonArray(if (lines.size == 1) listOf(JsonPrimitive(lines[0].id)) else emptyList())
                    enum != null -> JsonArray(enum.filter { v -> lines.any { it.text.contains(v, true) } }.take(max).map { JsonPrimitive(it) })
                    type(item) != "object" -> JsonArray(lines.take(max).map { fill(items, name, listOf(it)) })
                    // An element holding lists of its own takes all the lines; else one element per line.
                    hasArray(item) -> JsonArray(listOf(fill(items, name, lines)))
                    // One element per line with a figure that is not a total.
                    else -> JsonArray(lines.filter { l -> numbers(l.text).isNotEmpty() && TOTAL.none { l.text.contains(it, true) } }.ifEmpty { lines }.take(max).map { fill(items, name, listOf(it)) })
                }
            }
            "integer", "number" -> {
                val from = line ?: lines.singleOrNull()
                val found = from?.let { l -> numbers(l.text).let { if (QTY.any { q -> desc.contains(q, true) }) it.firstOrNull() else it.lastOrNull() } }
                when {
                    found != null -> if (type(s) == "integer") JsonPrimitive(found.toLong()) else JsonPrimitive(found)
                    nullable -> JsonNull
                    else -> JsonPrimitive(0)
                }
            }
            "boolean" -> JsonPrimitive(line != null)
            else -> {
                // A nullable text needs a line that fits it; a required one takes the line it has.
                val from = line ?: lines.singleOrNull()?.takeIf { !nullable || name.contains("raw") || UNIT.any { desc.contains(it, true) } }
                    ?: lines.firstOrNull()?.takeIf { !nullable }
                val plain = from?.let { date.replace(it.text, " ") }
                val text = when {
                    DATE.any { desc.contains(it, true) } && !name.contains("raw") -> lines.firstNotNullOfOrNull { l -> isoDate(l.text) }
                    from == null || plain == null -> null
                    name.contains("raw") -> from.text
                    name.contains("phone") || desc.contains("전화") -> phone.find(from.text)?.value
                    UNIT.any { desc.contains(it, true) } -> unit.find(plain)?.groupValues?.get(1)
                    else -> {
                        // The line without its label words, up to the first figure.
                        val bare = words.filterValues { it >= 2 }.keys.fold(plain) { t, w -> t.replace(w, " ", ignoreCase = true) }
                            .trim(' ', ':', '-', '：').replace(Regex("\\s+"), " ")
                        bare.substringBefore(number.find(bare)?.value ?: "\u0000").trim().ifEmpty { bare.replace(number, " ").trim() }.ifEmpty { from.text }
                    }
                }
                text?.let { JsonPrimitive(it) } ?: if (nullable) JsonNull else JsonPrimitive("")
            }
        }
    }

    /** The line an element is read from: a date line for dates, a total for amounts, else the line holding most of its words. */
    private fun pick(desc: String, words: Map<String, Int>, lines: List<Line>): Line? = when {
        TOTAL.any { desc.contains(it, true) } -> lines.lastOrNull { l -> TOTAL.any { l.text.contains(it, true) } && numbers(l.text).isNotEmpty() }
            ?: lines.lastOrNull { numbers(it.text).isNotEmpty() }
        DATE.any { desc.contains(it, true) } -> lines.firstOrNull { isoDate(it.text) != null }
        else -> lines.map { l -> l to words.entries.sumOf { (w, weight) -> if (l.text.contains(w, true)) weight else 0 } }
            .filter { it.second > 0 }.maxByOrNull { it.second }?.first
    }

    /** Words to look for, weighted: a quoted label 3, a part of the name 2, any other word of the description 1. */
    private fun keywords(name: String, desc: String): Map<String, Int> {
        val out = HashMap<String, Int>()
        fun add(text: String, weight: Int) = Regex("[가-힣A-Za-z]{2,}").findAll(text).map { it.value }.filter { it.lowercase() !in STOP }.forEach { w ->
            listOfNotNull(w, w.dropLast(1).takeIf { w.length >= 3 && w.last() in PARTICLES }).forEach { out[it] = maxOf(out[it] ?: 0, weight) }
        }
        add(desc, 1)
        name.split('_').forEach { add(it, 2) }
        Regex("'([^']+)'").findAll(desc).forEach { add(it.groupValues[1], 3) }
        return out
    }

    private fun descOf(s: JsonObject) = (s["description"] as? JsonPrimitive)?.contentOrNull

    private fun hasArray(s: JsonObject): Boolean =
        (s["properties"] as? JsonObject)?.values?.any { p ->
            val n = (p as? JsonObject)?.let { nonNull(it) }
            n != null && type(n) == "array" && (n["items"] as? JsonObject)?.let { type(nonNull(it)) } == "object"
        } == true

    private fun boxValue(key: String, box: List<Int>): Int = when (key) {
        "x1", "left" -> box[0]
        "y1", "top" -> box[1]
        "x2", "right" -> box[2]
        "y2", "bottom" -> box[3]
        "width" -> box[2] - box[0]
        "height" -> box[3] - box[1]
        else -> 0
    }

    private fun isoDate(text: String): String? = date.find(text)?.let { m ->
        runCatching { LocalDate.of(m.groupValues[1].toInt(), m.groupValues[2].toInt(), m.groupValues[3].toInt()).toString() }.getOrNull()
    }

    private fun numbers(text: String): List<Double> =
        number.findAll(date.replace(text, " ")).mapNotNull { toDouble(it.value) }.toList()

    // endregion

    private fun toDouble(s: String) = s.replace(",", "").toDoubleOrNull()
    private fun toLong(s: String) = toDouble(s)?.toLong()

    private fun type(s: JsonObject): String? = when (val t = s["type"]) {
        is JsonPrimitive -> t.contentOrNull
        is JsonArray -> t.mapNotNull { it.jsonPrimitive.contentOrNull }.firstOrNull { it != "null" }
        else -> if (s["properties"] != null) "object" else null
    }

    private fun isNullable(s: JsonObject): Boolean =
        (s["anyOf"] as? JsonArray)?.any { (it as? JsonObject)?.let { o -> (o["type"] as? JsonPrimitive)?.contentOrNull == "null" } == true } == true ||
            (s["type"] as? JsonArray)?.any { it.jsonPrimitive.contentOrNull == "null" } == true ||
            (s["nullable"] as? JsonPrimitive)?.booleanOrNull == true

    private fun nonNull(s: JsonObject): JsonObject {
        val branches = (s["anyOf"] ?: s["oneOf"]) as? JsonArray ?: return s
        return branches.filterIsInstance<JsonObject>().firstOrNull { (it["type"] as? JsonPrimitive)?.contentOrNull != "null" } ?: s
    }

    private val STOP = setOf("null", "true", "false", "yyyy", "mm", "dd", "ocr", "id", "ids", "the", "of", "on", "in", "or", "and", "if", "is", "to", "value", "values", "text")
    private const val PARTICLES = "로을를이가은는의에과와도"
    private val DATE = listOf("date", "날짜", "일자", "YYYY-MM-DD")
    private val TOTAL = listOf("total", "합계", "총액", "sum")
    private val QTY = listOf("quantity", "수량", "count", "qty")
    private val UNIT = listOf("unit", "단위")
}
