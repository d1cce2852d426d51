package com.velnerio.feature.inventory.ai

import com.velnerio.core.common.KoreanFormat
import com.velnerio.core.common.NormRect
import com.velnerio.feature.inventory.model.InventoryCategory
import com.velnerio.feature.inventory.model.ItemsText
import java.time.DateTimeException
import java.time.LocalDate
import java.time.format.DateTimeParseException
import kotlin.math.roundToLong
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull

/**
 * Pure mapper: structured-receipt JSON -> [ExtractedDay]s. Every field is sanity-checked; anything
 * that fails a check falls back to the blank manual-entry state (a value is never invented).
 *
 * Parses the top-level `records` array and coalesces same-date slips into one [ExtractedDay] each.
 * The legacy single-day flat shape (no `records`) is still accepted.
 */
object InventoryAiMapper {

    /** Cap on days returned from one scan. */
    const val MAX_DAYS = 62

    // Exclusive upper bound on an accepted amount: 0, negatives and larger values are treated as
    // misreads and rejected rather than filled in.
    private const val MAX_AMOUNT: Long = 1_000_000_000_000L // 원

    // Length caps for the supplier name and the notes text.
    private const val MAX_SUPPLIER_LEN = 40

    private val DOCUMENT_TYPES = setOf("paper", "screen", "other")

    fun interface RegionResolverFn {
        fun resolve(lineIds: List<String>, aiBox: NormRect?): NormRect?
    }

    /** Without a resolver, regions fall back to the model's own boxes (identity). */
    fun map(
        json: JsonObject,
        scanDate: LocalDate,
        resolveRegion: RegionResolverFn = RegionResolverFn { _, b -> b },
    ): InventoryExtraction {
        // Non-object entries in `records` are dropped. When `records` is missing or not an array,
        // the whole object is read as one day, but only if it carries a legacy key; otherwise the
        // result is empty.
        val rawRecords = (json["records"] as? JsonArray)
            ?.mapNotNull { it as? JsonObject }
            ?: if (LEGACY_KEYS.any { it in json }) listOf(json) else emptyList()

        // Merging runs before the cap, so MAX_DAYS counts distinct dates. Dateless slips stay
        // separate, so each of them takes one slot.
        val days = rawRecords
            .map { parseDay(it, scanDate, resolveRegion) }
            .let { mergeSameDate(it) }
            .take(MAX_DAYS)

        // Split each (merged, capped) day into its per-category portions.
        val portions = days.flatMap { CategorySplit.split(it) }

        // Any document type outside the three known values becomes null.
        val documentType = asText(json["document_type"])
            ?.trim()?.lowercase()
            ?.takeIf { it in DOCUMENT_TYPES }
        val supplier = asText(json["supplier"])
            ?.let { ItemsText.cleanName(it) }
            ?.take(MAX_SUPPLIER_LEN)?.takeIf { it.isNotEmpty() }
        val notes = asText(json["notes"])?.trim()
            ?.take(MAX_NOTES_LEN)?.takeIf { it.isNotEmpty() }

        return InventoryExtraction(portions, days, documentType, supplier, notes)
    }

    private const val MAX_NOTES_LEN = 400

    private val LEGACY_KEYS = listOf("date", "total_amount", "items")

    /** Map one slip: date and total with raw-text fallbacks, items, category totals and regions. */
    fun parseDay(
        obj: JsonObject,
        scanDate: LocalDate,
        resolveRegion: RegionResolverFn = RegionResolverFn { _, b -> b },
    ): ExtractedDay {
        val dateField = obj.objAt("date")
        val amountField = obj.objAt("total_amount")

        val parsedDate = parseDate(dateField.text("value"), null, scanDate)
        // The raw text is tried only when the structured value yields no date, and dateGuessed
        // reflects that choice.
        val date = parsedDate ?: parseDate(null, dateField.text("raw_text"), scanDate)

        val parsedAmount = parseAmount(amountField?.get("value"))
        // The raw-text amount is used only when the structured value is missing or rejected.
        val totalAmount = parsedAmount ?: parseAmountFromRaw(amountField.text("raw_text"))

        val items = (obj["items"] as? JsonArray)
            ?.mapNotNull { parseItem(it) }
            ?: emptyList()

        // Per-category sums as reported; repeated categories add up.
        val categoryTotals = LinkedHashMap<InventoryCategory, Long>()
        (obj["category_totals"] as? JsonArray)?.forEach { e ->
            val o = e as? JsonObject ?: return@forEach
            // Rows with an unknown category or an out-of-range amount are skipped and add nothing
            // to the totals.
            val cat = InventoryCategory.parse(asText(o["category"])) ?: return@forEach
            val amt = parseAmount(o["amount"]) ?: return@forEach
            categoryTotals[cat] = (categoryTotals[cat] ?: 0L) + amt
        }

        val dateRegion = safeResolve(resolveRegion, lineIds(dateField?.get("line_ids")), parseBox(dateField?.get("box")))
        val amountRegion = safeResolve(resolveRegion, lineIds(amountField?.get("line_ids")), parseBox(amountField?.get("box")))
        val itemsRegion = safeResolve(resolveRegion, items.flatMap { it.lineIds }.distinct(), parseBox(obj["items_box"]))

        // Per-category item regions, only when the day carries items of two or more categories.
        val categoryItemsRegions = buildMap {
            val cats = InventoryCategory.entries.filter { cat -> items.any { it.category == cat } }
            // A day with a single category gets no per-category regions, because itemsRegion
            // already covers it. Categories are visited in enum order.
            if (cats.size > 1) cats.forEach { cat ->
                val lineIds = items.filter { it.category == cat }.flatMap { it.lineIds }.distinct()
                if (lineIds.isNotEmpty()) {
                    // No model box is passed, so an entry exists only when the resolver returns a
                    // valid region. With the identity default it returns null and no entry is
                    // added.
                    val box = safeResolve(resolveRegion, lineIds, null)
                    if (box != null) put(cat, box)
                }
            }
        }

        return ExtractedDay(
            date = date,
            dateGuessed = parsedDate == null && date != null,
            totalAmount = totalAmount,
            amountGuessed = parsedAmount == null && totalAmount != null,
            items = items,
            categoryTotals = categoryTotals,
            dateRegion = dateRegion,
            amountRegion = amountRegion,
            itemsRegion = itemsRegion,
            categoryItemsRegions = categoryItemsRegions,
        )
    }

    /**
     * One entry per date. First occurrence keeps its position; totals add; categoryTotals add per
     * category; items concatenate; amount, items and per-category regions union; guessed date flags
     * AND. Dateless slips are never merged.
     */
    fun mergeSameDate(days: List<ExtractedDay>): List<ExtractedDay> {
        val out = ArrayList<ExtractedDay>(days.size)
        val index = HashMap<LocalDate, Int>()
        for (day in days) {
            val d = day.date
            // Dateless slips are never indexed, so a later slip can never merge into them.
            val existingAt = d?.let { index[it] }
            if (d == null || existingAt == null) {
                // The index is recorded before the add, so it points at the slot this day
                // occupies.
                if (d != null) index[d] = out.size
                out.add(day)
            } else {
                val prev = out[existingAt]
                val merged = LinkedHashMap(prev.categoryTotals)
                for ((cat, amt) in day.categoryTotals) merged[cat] = (merged[cat] ?: 0L) + amt
                // Per-category regions union like the aggregates.
                val mergedCatRegions = LinkedHashMap(prev.categoryItemsRegions)
                for ((cat, r) in day.categoryItemsRegions) {
                    mergedCatRegions[cat] = mergedCatRegions[cat]?.union(r) ?: r
                }
                // The merged date counts as read, not guessed, if any one of the merged slips had
                // a structured date.
                val guessed = prev.dateGuessed && day.dateGuessed
                // When both totals are null, the merged total stays null.
                val total = when {
                    prev.totalAmount == null -> day.totalAmount
                    day.totalAmount == null -> prev.totalAmount
                    else -> prev.totalAmount + day.totalAmount
                }
                // The merged total is only treated as reported when both sides carried a total and
                // neither was a raw-text guess.
                val amountGuessed = prev.totalAmount == null || day.totalAmount == null ||
                    prev.amountGuessed || day.amountGuessed
                // Copying from prev keeps the first slip's date and dateRegion. Only the fields
                // listed here change.
                out[existingAt] = prev.copy(
                    dateGuessed = guessed,
                    totalAmount = total,
                    amountGuessed = amountGuessed,
                    items = prev.items + day.items,
                    categoryTotals = merged,
                    amountRegion = unionOrEither(prev.amountRegion, day.amountRegion),
                    itemsRegion = unionOrEither(prev.itemsRegion, day.itemsRegion),
                    categoryItemsRegions = mergedCatRegions,
                )
            }
        }
        return out
    }

    // Union of both regions, or whichever one is present.
    private fun unionOrEither(a: NormRect?, b: NormRect?): NormRect? =
        if (a != null) (if (b != null) a.union(b) else a) else b

    /**
     * Resolve a date from the structured value or the raw rendering.
     *
     * Tries strict ISO yyyy-MM-dd first; otherwise strips clock times ("16:52", "3시 10분") and
     * feeds the remainder to [KoreanFormat]. A parsed date before [MIN_YEAR] or more than a year
     * after the scan date is rejected. Only when no full date parses does a bare month/day yield a
     * date in the scan's year.
     */
    fun parseDate(value: String?, raw: String?, scanDate: LocalDate): LocalDate? {
        // The structured value is tried before the raw text, and empty strings are skipped.
        val candidates = listOfNotNull(value?.trim(), raw?.trim()).filter { it.isNotEmpty() }
        for (text in candidates) {
            // Only the first 10 characters are parsed, so a value like "2024-03-05T10:00" still
            // yields its date part.
            strictIso(text)?.let { if (plausible(it, scanDate)) return it }
            stripTime(text).takeIf { it.isNotEmpty() }
                ?.let { KoreanFormat.parseDate(it) }
                ?.let { if (plausible(it, scanDate)) return it }
        }
        // The month/day fallback runs only after every candidate has failed both full-date parses,
        // and its result skips the plausibility check.
        return candidates.firstNotNullOfOrNull { monthDayOnly(stripTime(it), scanDate) }
    }

    // Removes clock times so their digits are not read as date parts.
    private fun stripTime(text: String): String = TIME_TOKEN.replace(text, " ").trim()
    /**
     * The lookarounds keep a time from being cut out of a longer digit run. Matches cover "16:52",
     * "16:52:10" and "3시 10분 30초".
     */
    private val TIME_TOKEN = Regex(
        """(?<!\d)\d{1,2}\s*:\s*\d{2}(\s*:\s*\d{2})?(?!\d)""" +
            """|(?<!\d)\d{1,2}\s*시(\s*\d{1,2}\s*분)?(\s*\d{1,2}\s*초)?""",
    )

    private fun strictIso(text: String): LocalDate? = try {
        LocalDate.parse(text.take(10))
    } catch (e: DateTimeParseException) {
        null
    }

    /** A bare "month.day" raw (no year) — year taken from the scan, rolled back a year if the result
     *  would land in the future beyond [FUTURE_TOLERANCE_DAYS] (a December receipt scanned in January). */
    private fun monthDayOnly(text: String, scanDate: LocalDate): LocalDate? {
        val nums = Regex("""\d+""").findAll(text).map { it.value }.toList()
        // Exactly two numbers of at most two digits each are required. "3.5" passes, while
        // "2024.3.5" (three numbers, one of four digits) returns null.
        if (nums.size != 2 || nums.any { it.length > 2 }) return null // need month & day, both ≤ 2 digits
        return try {
            val candidate = LocalDate.of(scanDate.year, nums[0].toInt(), nums[1].toInt())
            // If the scan's year puts the month.day more than 7 days after the scan date, it moves
            // back one year. A late-December raw read in early January therefore lands in the
            // previous year, while a raw a few days after the scan keeps the scan's year.
            if (candidate.isAfter(scanDate.plusDays(FUTURE_TOLERANCE_DAYS))) candidate.minusYears(1) else candidate
        } catch (e: DateTimeException) {
            null // invalid month/day (30월 / 2월30일)
        }
    }

    /**
     * A date is accepted only if its year is at least 2000 and it is no more than one year after
     * the scan date.
     */
    private fun plausible(date: LocalDate, scanDate: LocalDate): Boolean =
        date.year >= MIN_YEAR && !date.isAfter(scanDate.plusYears(1))

    /**
     * Parse an amount that may arrive as a JSON number or a Korean string ("450,000"). Bounded to a
     * plausible positive total — 0, negatives, and absurdly large values are rejected so they fall
     * back to blank manual entry.
     */
    fun parseAmount(element: JsonElement?): Long? {
        val primitive = element as? JsonPrimitive ?: return null
        primitive.contentOrNull ?: return null
        val amount = if (primitive.isString) {
            KoreanFormat.parseAmount(primitive.content)
        } else {
            primitive.longOrNull
                ?: primitive.doubleOrNull?.takeIf { x -> !x.isNaN() && !x.isInfinite() }?.roundToLong()
        }
        // Only 1 through MAX_AMOUNT - 1 is kept. Zero and negatives become null.
        return amount?.takeIf { it in 1 until MAX_AMOUNT }
    }

    /**
     * Fallback amount from the `raw_text` rendering when the structured `value` is missing.
     *
     * Parses only when the raw text holds exactly one numeric token, or when it uses a Korean
     * magnitude unit (만/천); otherwise returns null so the field stays blank. The result has the
     * same bounds as [parseAmount].
     */
    fun parseAmountFromRaw(raw: String?): Long? {
        if (raw.isNullOrBlank()) return null
        // "1,200원" is one figure and parses. "3개 1,200원" has two figures and stays blank, unless 만
        // or 천 is present.
        val figureCount = NUMBER_RE.findAll(raw).count()
        // "총액 약 5만7400원" carries two figures but is one amount.
        val hasKoreanUnit = raw.any { it == '만' || it == '천' }
        if (figureCount != 1 && !hasKoreanUnit) return null
        return KoreanFormat.parseAmount(raw)?.takeIf { it in 1 until MAX_AMOUNT }
    }

    private fun parseItem(element: JsonElement): ExtractedItem? {
        val obj = element as? JsonObject ?: return null
        // Rows without a usable name are skipped.
        val name = asText(obj["name"])?.let { ItemsText.cleanName(it) }?.take(MAX_NAME).orEmpty()
        // Drop bare grand-total style rows ("합계" = the receipt's total, repeated as a line).
        if (name.isEmpty() || name in NON_ITEM_NAMES) return null
        val quantity = parseQuantity(obj["quantity"])
        val unit = parseUnit(asText(obj["unit"]))
        val lineIds = lineIds(obj["line_ids"])
        return ExtractedItem(
            name = name, quantity = quantity, unit = unit,
            lineIds = lineIds,
            category = InventoryCategory.parse(asText(obj["category"])) ?: InventoryCategory.DEFAULT,
            amount = parseAmount(obj["amount"]),
        )
    }

    /** First numeric token with a leading digit, optional thousands commas and decimal part
     *  ("500g", "1.5kg", "1,200"). */
    private val QTY_TOKEN_RE = Regex("""\d[\d,]*(?:\.\d+)?""")

    fun parseQuantity(element: JsonElement?): Double? {
        val primitive = element as? JsonPrimitive ?: return null
        val raw = primitive.contentOrNull ?: return null
        val qty = if (primitive.isString) {
            // Only the first numeric token is read and its commas are removed. "1,200개" gives
            // 1200.0 and "1.5kg" gives 1.5.
            QTY_TOKEN_RE.find(raw)?.value?.replace(",", "")?.toDoubleOrNull()
        } else primitive.doubleOrNull
        // A display count, finite, positive, and sane (rejects 0/negative/absurd).
        return qty?.takeIf { !it.isNaN() && !it.isInfinite() && it > 0 && it < 10_000_000.0 }
    }

    /** Normalize a unit: trim, cap at [MAX_UNIT] chars, and map the Latin piece units
     *  ("ea", "pc", "pcs", "e/a") to "개". Null ⇒ no unit. */
    fun parseUnit(raw: String?): String? {
        // Trimming and the length cap happen before the piece-unit mapping. The comparison is
        // case-insensitive, so "EA" becomes "개".
        val unit = raw?.trim()?.take(MAX_UNIT)?.takeIf { it.isNotEmpty() } ?: return null
        return when (unit.lowercase()) {
            "ea", "pc", "pcs", "e/a" -> "개"
            else -> unit
        }
    }

    /** Accept a box as an x1/y1/x2/y2 object or a four-element `[x1,y1,x2,y2]` array; any
     *  non-numeric or non-finite coordinate rejects it. */
    fun parseBox(element: JsonElement?): NormRect? {
        val values: List<Double> = when (element) {
            is JsonObject -> {
                val keys = listOf("x1", "y1", "x2", "y2")
                // The return exits parseBox itself, so one missing or non-numeric key rejects the
                // whole box.
                keys.map { key -> element[key].numberOrNull() ?: return null }
            }
            is JsonArray -> {
                // Use map (not mapNotNull) so ANY non-numeric element yields null instead of silently
                // dropping it — making the size-4 check below enforce that exactly four values arrive.
                val parsed = element.map { it.numberOrNull() ?: return null }
                if (parsed.size != 4) return null
                parsed
            }
            else -> return null
        }
        if (values.any { it.isNaN() || it.isInfinite() }) return null
        // A box entirely within 0..1 (and not all zero) is taken as normalized and scaled to
        // per-mille; anything else is passed on as per-mille already.
        val cls = values.all { it in 0.0..1.0 }
        // A box whose four values all lie in 0..1, with at least one above zero, is scaled by
        // 1000: [0.1, 0.2, 0.5, 0.6] becomes 100, 200, 500, 600 per-mille. An all-zero box keeps
        // scale 1 because scaling zeros changes nothing.
        val scale = if (cls) (if (values.any { it > 0.0 }) 1000.0 else 1.0) else 1.0
        return NormRect.fromPermille(
            x1 = values[0] * scale,
            y1 = values[1] * scale,
            x2 = values[2] * scale,
            y2 = values[3] * scale,
        )
    }

    /** Accept the `line_ids` array, tolerant of stray whitespace, a bare "1" for "L1" and a
     *  lowercase "l1" for "L1". Anything else is dropped; duplicates are removed. */
    fun lineIds(element: JsonElement?): List<String> {
        return when (element) {
            is JsonArray -> element.mapNotNull {
                (it as? JsonPrimitive)?.contentOrNull?.replace(" ", "")?.trim()
            }.mapNotNull(::normalizeLineId).distinct()
            else -> emptyList()
        }
    }

    /** Normalize one line id: `3` → `L3`, `l3` → `L3`, `L3` passes through, anything else
     *  (including empty or a bare `L`) → null. */
    private fun normalizeLineId(id: String): String? = when {
        id.isEmpty() -> null
        id.all { it.isDigit() } -> "L$id"
        id.first() == 'l' -> "L" + id.drop(1)
        id.first() == 'L' && id.length > 1 -> id
        else -> null
    }

    /** Run the resolver; fall back to the model's own box when it throws, returns nothing, or
     *  returns an invalid region. */
    private fun safeResolve(resolve: RegionResolverFn, lineIds: List<String>, aiBox: NormRect?): NormRect? {
        // Any exception thrown by the resolver is swallowed and treated as no result.
        val resolved = runCatching { resolve.resolve(lineIds, aiBox) }.getOrNull()
        // The fallback model box is returned as is, without the validity check applied to the
        // resolved region.
        return if (resolved != null && resolved.isValid) resolved else aiBox
    }

    private fun JsonObject?.objAt(key: String): JsonObject? = this?.get(key) as? JsonObject

    private fun JsonObject?.text(key: String): String? = asText(this?.get(key))

    /**
     * Blank text and the literal string "null" both count as absent.
     */
    private fun asText(element: JsonElement?): String? =
        (element as? JsonPrimitive)?.contentOrNull?.takeIf { it.isNotBlank() && it != "null" }

    /**
     * A numeric string such as "0.5" is accepted as well as a bare JSON number.
     */
    private fun JsonElement?.numberOrNull(): Double? = when (this) {
        is JsonPrimitive -> contentOrNull?.toDoubleOrNull()
        else -> null
    }

    private const val MIN_YEAR = 2000
    private const val MAX_NAME = 60
    private const val MAX_UNIT = 10

    // Total/tax line labels that are not items; matched against the whole cleaned name, so an item
    // merely starting with one of these still passes.
    private val NON_ITEM_NAMES = setOf(
        "합계", "소계", "총계", "총액", "합계금액", "부가세", "세액", "공급가액", "이하여백", "이하 여백",
    )

    // Digit runs (with thousands commas) for the raw-text fallback's single-figure gate.
    private val NUMBER_RE = Regex("""\d[\d,]*""")

    // How far past the scan date a parsed month.day may sit before it's treated as last year (the
    // December-in-January rollback) rather than a genuine near-term date.
    private const val FUTURE_TOLERANCE_DAYS = 7L
}
