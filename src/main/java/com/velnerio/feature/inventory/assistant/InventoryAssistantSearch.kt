package com.velnerio.feature.inventory.assistant

import com.velnerio.core.common.KoreanFormat
import com.velnerio.core.ui.assistant.AssistantCard
import com.velnerio.core.ui.assistant.AssistantCardKind
import com.velnerio.core.ui.assistant.AssistantTarget
import com.velnerio.core.ui.assistant.AssistantToolResult
import com.velnerio.feature.inventory.InventoryHomeRoute
import com.velnerio.feature.inventory.model.DateRange
import com.velnerio.feature.inventory.model.InventoryCategory
import com.velnerio.feature.inventory.model.InventoryRecord
import com.velnerio.feature.inventory.model.InventoryStats
import com.velnerio.feature.inventory.model.ItemsText
import java.math.BigDecimal
import java.math.RoundingMode
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * 입고 기록을 기간·카테고리·키워드로 찾는 어시스턴트 도구.
 *
 * 카테고리별 건수·금액, 검색어가 들어간 품목의 수량 합계(item_totals), 기록 카드,
 * 같은 조건으로 여는 달력 카드와 목록 카드를 돌려준다.
 */
object InventoryAssistantSearch {
    /** 도구 이름. */
    const val TOOL_NAME = "search_inventory"

    /** 목록 카드 참조 접두어. */
    const val LIST_REF_PREFIX = "inv-list"

    /** 달력 카드 참조 접두어. */
    const val CALENDAR_REF_PREFIX = "inv-cal"

    /** 달력 카드가 여는 화면. */
    const val VIEW_CALENDAR = "calendar"

    /** 기록 카드 참조. */
    fun recordRef(id: Long): String = "inv-$id"

    /**
     * Default and upper bound for limit. The schema maximum reads MAX_LIMIT too.
     */
    const val DEFAULT_LIMIT = 20
    const val MAX_LIMIT = 50
    const val KEYWORD_MAX = 40
    private const val CARD_TITLE_MAX = 40
    const val ITEMS_TEXT_MAX = 200
    const val MEMO_MAX = 80
    /**
     * Caps the item_totals array only. Sorting happens before the cut, so the most-recorded items
     * survive.
     */
    private const val ITEM_TOTALS_MAX = 50
    private const val KEY_DATE_FROM = "date_from"
    private const val KEY_DATE_TO = "date_to"
    private const val KEY_CATEGORY = "category"
    private val ALL_WORDS = setOf("전체", "all", "모두", "전부")

    /** 결과에 붙는 안내. */
    const val NOTE = "입고(들어온) 기록이에요. 지금 남은 수량은 search_stock(재고 현황)으로 확인해요."

    /** 에이전트가 읽는 도구 설명. */
    const val DESCRIPTION =
        "저장된 입고(들어온 재고) 기록을 찾아요. 기록 하나 = 날짜 하나 x 카테고리 하나" +
            "(도도커피=커피, 헤이밥=식품, 술=술·맥주, 기타)이고 날짜, 카테고리, 그 카테고리의 " +
            "금액, 한 줄 품목, 메모가 있어요. date_from·date_to(YYYY-MM-DD, 양 끝 포함)로 기간을, " +
            "category로 카테고리를, keyword로 품목명이나 메모(띄어쓰기 무시)를 걸러요. keyword를 " +
            "주면 그 말이 들어간 품목의 수량 합계(item_totals)도 줘요. by_category는 카테고리별 " +
            "건수·금액이에요. 지금 남은 수량은 이 도구가 아니라 search_stock이에요. 조건 없이 " +
            "부르면 전체 기록을 최근 것부터 줘요."

    /** 도구 입력 스키마. */
    val inputSchema: JsonObject = buildJsonObject {
        put("type", "object")
        put("properties", buildJsonObject {
            put("date_from", buildJsonObject {
                put("type", "string")
                put("description", "시작일 YYYY-MM-DD (포함). 기준은 거래명세서 날짜, 날짜가 없으면 저장한 날")
            })
            put("date_to", buildJsonObject {
                put("type", "string")
                put("description", "종료일 YYYY-MM-DD (포함). 하루만 찾을 때는 date_from과 같은 날")
            })
            put("keyword", buildJsonObject {
                put("type", "string")
                put("description", "품목명이나 메모의 일부 (띄어쓰기 무시), 예: 떡볶이")
            })
            put("category", buildJsonObject {
                put("type", "string")
                // The enum lists labels, which are the words InventoryCategory.parse is given
                // back.
                put("enum", JsonArray(InventoryCategory.entries.map { JsonPrimitive(it.label) }))
                put("description", "카테고리 하나만: 도도커피(커피) / 헤이밥(식품) / 술(술·맥주) / 기타. 주지 않으면 전체")
            })
            put("limit", buildJsonObject {
                put("type", "integer")
                put("minimum", 1)
                put("maximum", MAX_LIMIT)
                put("description", "돌려받을 기록 수 (기본 20, 최대 50). 개수·합계는 항상 전체 기준")
            })
        })
    }

    /** 읽어 들인 호출 인자. */
    data class Input(
        /** 검색 시작(포함) — null 이면 열린 시작. */
        val dateFrom: LocalDate? = null,
        /** 검색 끝(포함) — null 이면 열린 끝. */
        val dateTo: LocalDate? = null,
        /** 검색어(품목명/메모, 공백 무시). null = 제한 없음. */
        val keyword: String? = null,
        /** 돌려받을 기록 수(기본 20, 최대 50) — 개수·합계는 이것과 무관하게 전체 기준. */
        val limit: Int = DEFAULT_LIMIT,
        /** 읽지 못해 무시한 인자("이름: 값"). */
        val ignored: List<String> = emptyList(),
        /** 읽지 못한 인자의 이름(date_from·date_to·category) — 비어 있지 않으면 검색하지 않는다. */
        val unreadableDates: List<String> = emptyList(),
        /** 카테고리. null = 전체. */
        val category: InventoryCategory? = null,
    )

    /** 호출 인자를 읽는다. 읽지 못한 값은 [Input.ignored] 에, 그 인자 이름은 [Input.unreadableDates] 에 남긴다. */
    fun parseInput(json: JsonObject): Input {
        val ignored = mutableListOf<String>()
        val dateFrom = AssistantArgs.date(json, KEY_DATE_FROM, ignored)
        val dateTo = AssistantArgs.date(json, KEY_DATE_TO, ignored)
        // 거꾸로 준 기간(date_from > date_to)은 두 끝을 뒤집어 읽는다.
        val swapped = dateFrom != null && dateTo != null && dateFrom.isAfter(dateTo)
        /**
         * The keyword is cut to KEYWORD_MAX before trimming, so leading spaces use up part of the
         * 40 characters. A keyword of only spaces becomes null, which means no keyword filter.
         */
        val keyword = AssistantArgs.string(json, "keyword")?.take(KEYWORD_MAX)?.trim()
            ?.takeIf { it.isNotEmpty() }
        val categoryWord = AssistantArgs.string(json, KEY_CATEGORY)
        val category = InventoryCategory.parse(categoryWord)
        /**
         * Words meaning "all" (compared trimmed and lowercased, so "ALL" counts) leave the
         * category null without reporting it as ignored.
         */
        if (categoryWord != null && category == null &&
            categoryWord.trim().lowercase() !in ALL_WORDS
        ) {
            // "전체"를 뜻하는 말이 아닌데 카테고리로 읽히지 않으면 무시했다고 남긴다.
            ignored += "$KEY_CATEGORY: $categoryWord"
        }
        return Input(
            dateFrom = if (swapped) dateTo else dateFrom,
            dateTo = if (swapped) dateFrom else dateTo,
            keyword = keyword,
            limit = AssistantArgs.limit(json, DEFAULT_LIMIT, MAX_LIMIT),
            ignored = ignored,
            unreadableDates = listOf(KEY_DATE_FROM, KEY_DATE_TO, KEY_CATEGORY)
                .filter { name -> ignored.any { it.startsWith("$name:") } },
            category = category,
        )
    }

    /**
     * 기록을 거르고, 주입받은 "오늘"과 함께 결과를 만든다.
     *
     * 기록 카드는 limit 까지만 보내지만 개수·합계는 걸러진 전체 기준이고, `truncated` 가 그 사실을 알린다.
     */
    fun run(
        records: List<InventoryRecord>,
        json: JsonObject,
        today: LocalDate,
        listRefs: ListRefs,
        zone: ZoneId = ZoneId.systemDefault(),
        calendarRefs: ListRefs = ListRefs(CALENDAR_REF_PREFIX),
    ): AssistantToolResult {
        val input = parseInput(json)
        // Any unreadable date or category stops the search here. Dropping a bad bound and
        // searching a wider range would return counts the agent could take as the answer.
        if (input.unreadableDates.isNotEmpty()) return dateError(input, today)

        // Every later step depends on this newest-first order. calendarView takes the first entry
        // as the latest record.
        val matched = records
            .filter { inRange(it.effectiveDate(zone), input.dateFrom, input.dateTo) }
            .filter { input.category == null || it.category == input.category }
            .filter { input.keyword == null || InventoryStats.matches(it, input.keyword) }
            .let { InventoryStats.sortNewestFirst(it, zone) }
        // 기록 카드는 limit 까지만 — 개수·합계는 걸러진 전체 기준.
        val shown = matched.take(input.limit)
        val totals = InventoryStats.totals(matched)
        val range = screenRange(input.dateFrom, input.dateTo, matched, today, zone)
        // The key joins nulls as the text "null", so the same conditions always build the same key
        // and different conditions build different ones.
        val listRef = listRefs.refFor(
            listOf(range?.start?.toString(), range?.end?.toString(), input.keyword, input.category?.label)
                .joinToString("|"),
        )
        val calendarView = calendarView(range, matched, today, zone)
        val calendarRef = calendarRefs.refFor(
            listOf(calendarView.month.toString(), calendarView.day?.toString(), input.keyword, input.category?.label)
                .joinToString("|"),
        )

        val body = buildJsonObject {
            put("filter", buildJsonObject {
                range?.start?.let { put(KEY_DATE_FROM, it.toString()) }
                range?.end?.let { put(KEY_DATE_TO, it.toString()) }
                input.keyword?.let { put("keyword", it) }
                input.category?.let { put(KEY_CATEGORY, it.label) }
                put("limit", input.limit)
                if (input.ignored.isNotEmpty()) {
                    put("ignored", JsonArray(input.ignored.map { JsonPrimitive(it) }))
                }
            })
            put("record_count", matched.size)
            put("amount_sum", totals.totalAmount)
            if (totals.missingAmountCount > 0) {
                // 금액이 없는 기록 수 — 이때 amount_sum 은 그 기록들을 빼고 센 값이다.
                put("records_without_amount", totals.missingAmountCount)
            }
            // True only when limit cut records from the cards. Counts and sums above always cover
            // every match.
            put("truncated", matched.size > shown.size)
            // 카테고리별 건수·금액.
            put("by_category", JsonArray(InventoryCategory.entries.mapNotNull { cat ->
                val slice = matched.filter { it.category == cat }
                if (slice.isEmpty()) return@mapNotNull null
                buildJsonObject {
                    put("category", cat.label)
                    put("record_count", slice.size)
                    // A record with no amount adds 0 here, matching how amount_sum skips such
                    // records.
                    put("amount_sum", slice.sumOf { it.totalAmount ?: 0L })
                }
            }))
            put("records", JsonArray(shown.map { record ->
                buildJsonObject {
                    put("ref", recordRef(record.id))
                    put("date", record.effectiveDate(zone).toString())
                    put("category", record.category.label)
                    put("date_from_document", record.date != null)
                    put("amount", record.totalAmount?.let { JsonPrimitive(it) } ?: JsonNull)
                    /**
                     * The agent's copy is masked before shortening. The card built in recordTarget
                     * uses the unmasked text.
                     */
                    put("items_text", ItemsText.short(NumberMask.mask(record.itemsText), ITEMS_TEXT_MAX))
                    memoText(NumberMask.mask(record.memo), MEMO_MAX)?.let { put("memo", it) }
                }
            }))
            // 검색어가 들어간 품목의 수량 합계(이름은 마스킹).
            if (input.keyword != null) {
                // Totals are built from every match, not only the shown cards, and at most
                // ITEM_TOTALS_MAX rows are sent.
                put("item_totals", JsonArray(itemTotals(matched, input.keyword).take(ITEM_TOTALS_MAX).map { t ->
                    buildJsonObject {
                        put("category", t.category.label)
                        put("name", NumberMask.mask(t.name))
                        if (t.unit.isNotEmpty()) put("unit", t.unit)
                        if (t.quantity != null) {
                            put("quantity", quantityJson(t.quantity))
                        } else {
                            put("quantity_unknown", true)
                        }
                        put("record_count", t.recordCount)
                    }
                }))
            }
            // 같은 조건의 목록 카드 참조.
            put("list_ref", listRef)
            // 같은 조건의 달력 카드 참조.
            put("calendar_ref", calendarRef)
            put("note", NOTE)
        }
        // 기록 카드 뒤에 달력 카드와 목록 카드를 붙인다.
        val targets = shown.map {
            recordTarget(
                it,
                range?.start?.toString(),
                range?.end?.toString(),
                input.keyword,
                input.category?.label,
                today,
                zone,
            )
        } + buildList {
            add(
                AssistantTarget(
                    calendarRef,
                    InventoryHomeRoute(
                        query = input.keyword,
                        category = input.category?.label,
                        view = VIEW_CALENDAR,
                        month = calendarView.month.toString(),
                        day = calendarView.day?.toString(),
                    ),
                    calendarLabel(calendarView, today, input.category),
                ),
            )
            add(
                AssistantTarget(
                    listRef,
                    InventoryHomeRoute(
                        dateFrom = range?.start?.toString(),
                        dateTo = range?.end?.toString(),
                        query = input.keyword,
                        category = input.category?.label,
                    ),
                    listLabel(range?.start, range?.end, input.keyword, today, input.category),
                ),
            )
        }
        return AssistantToolResult(
            data = body,
            targets = targets,
        )
    }

    /**
     * 검색어가 들어간 품목의 수량 합계. 검색어는 띄어쓰기를 무시한 부분 일치다.
     * 같은 카테고리 + 같은 정규화 이름 + 같은 단위일 때만 합친다.
     * 수량은 유한한 숫자만 더하고, 하나도 없으면 null 이다.
     * 정렬은 기록 수 많은 순, 이름, 단위 순.
     */
    fun itemTotals(records: List<InventoryRecord>, keyword: String): List<ItemTotal> {
        class Sum(
            val category: InventoryCategory,
            val name: String,
            val unit: String,
        ) {
            var quantity: Double? = null
            /**
             * Holds record indexes, not record ids, so several matching lines in one record count
             * once.
             */
            val records: HashSet<Int> = HashSet()
        }

        val kw = InventoryStats.searchKey(keyword)
        // A keyword that reduces to an empty search key would match every name, so it returns
        // nothing instead.
        if (kw.isEmpty()) return emptyList()
        val acc = LinkedHashMap<String, Sum>()
        // 기록 수는 기록 순번으로 세어, 한 기록에 같은 품목 줄이 여럿이어도 한 번만 센다.
        records.forEachIndexed { index, record ->
            for (item in record.items) {
                val name = ItemsText.cleanName(item.name)
                if (name.isEmpty()) continue
                if (kw !in InventoryStats.searchKey(name)) continue
                // NaN and infinite quantities are treated as missing, so they can't spoil a sum.
                val quantity = item.quantity?.takeIf { it.isFinite() }
                // 수량이 없는 품목은 단위를 비워 묶는다.
                val unit = if (quantity == null) "" else ItemsText.unitOrDefault(item.unit)
                // The key uses the enum name, not the label. The display name stays the spelling
                // first seen for that key.
                val k = "${record.category.name}|${InventoryStats.searchKey(name)}|$unit"
                val sum = acc.getOrPut(k) { Sum(record.category, name, unit) }
                sum.records += index
                if (quantity != null) sum.quantity = (sum.quantity ?: 0.0) + quantity
            }
        }
        // Most records first. Ties are broken by name, then unit, so the order is stable for the
        // same input.
        return acc.values.map { s ->
            ItemTotal(s.category, s.name, s.unit, s.quantity, s.records.size)
        }.sortedWith(
            compareByDescending<ItemTotal> { it.recordCount }.thenBy { it.name }.thenBy { it.unit },
        )
    }

    /** [itemTotals] 의 한 줄. */
    data class ItemTotal(
        val category: InventoryCategory,
        val name: String,
        val unit: String,
        /** 수량이 있는 품목 줄의 합 — 하나도 없으면 null(결과에는 quantity_unknown). */
        val quantity: Double?,
        val recordCount: Int,
    )

    /** 수량을 소수 셋째 자리에서 반올림하고, 정수면 정수로 낸다. */
    private fun quantityJson(value: Double): JsonPrimitive =
        JsonPrimitive(
            BigDecimal.valueOf(value).setScale(3, RoundingMode.HALF_UP)
                .stripTrailingZeros()
                .let { if (it.scale() <= 0) it.toLong() else it.toDouble() },
        )

    /** 달력 카드가 여는 달과, 하루짜리 기간이면 그 날. */
    data class CalendarView(val month: YearMonth, val day: LocalDate?)

    /**
     * 기간이 있으면 그 시작 달을(하루짜리면 그 날까지) 연다. 기간이 없으면 가장 최근 기록의 달,
     * 기록도 없으면 오늘의 달을 연다.
     */
    fun calendarView(
        range: DateRange?,
        matched: List<InventoryRecord>,
        today: LocalDate,
        zone: ZoneId = ZoneId.systemDefault(),
    ): CalendarView {
        // A day is set only for a one-day range. A longer range opens its start month with no day
        // selected.
        if (range != null) return CalendarView(YearMonth.from(range.start), range.start.takeIf { range.start == range.end })
        // matched is newest first, so this is the latest record's month. With no matches, today's
        // month is used.
        val anchor = matched.firstOrNull()?.effectiveDate(zone) ?: today
        return CalendarView(YearMonth.from(anchor), null)
    }

    /** 달력 카드의 이름표. */
    fun calendarLabel(view: CalendarView, today: LocalDate, category: InventoryCategory? = null): String {
        // A one-day view uses dayText. Otherwise the year is shown only for another year, e.g.
        // "3월" or "<other year>년 3월", followed by the category and "입고 달력".
        val body = view.day?.let { dayText(it, today) } ?: run {
            val month = if (view.month.year == today.year) {
                "${view.month.monthValue}"
            } else {
                "${view.month.year}년 ${view.month.monthValue}"
            }
            "${month}월"
        }
        return listOfNotNull(body, category?.label)
            .joinToString(" ").plus(" 입고 달력")
    }

    /**
     * 목록이 여는 기간. 시작만 주면 오늘과 가장 늦은 기록 중 늦은 날까지, 끝만 주면 가장 이른
     * 기록부터 연다. 기간을 하나도 주지 않으면 null.
     */
    fun screenRange(
        from: LocalDate?,
        to: LocalDate?,
        matched: List<InventoryRecord>,
        today: LocalDate,
        zone: ZoneId = ZoneId.systemDefault(),
    ): DateRange? {
        val dates = matched.map { it.effectiveDate(zone) }
        return when {
            from != null && to != null -> DateRange.of(from, to)
            // The end is the latest of from, today and every match, so a start after today or
            // future-dated records still give end >= start.
            from != null -> DateRange(from, latest(listOf(from, today) + dates))
            // to is always in the list, so reduce never sees an empty list even when nothing
            // matched.
            to != null -> DateRange(earliest(listOf(to) + dates), to)
            else -> null
        }
    }

    /** 목록 카드의 이름표(기간·카테고리·‘검색어’ + "입고 기록"). */
    fun listLabel(
        from: LocalDate?,
        to: LocalDate?,
        keyword: String?,
        today: LocalDate,
        category: InventoryCategory? = null,
    ): String {
        val datePart = when {
            from == null && to == null -> null
            // A one-day range shows a single date, not "a~a".
            from != null && to != null && from == to -> dayText(from, today)
            from != null && to != null ->
                "${dayText(from, today)}~${dayText(to, today)}"
            from != null -> "${dayText(from, today)}부터"
            else -> "${dayText(to!!, today)}까지"
        }
        // A keyword of only spaces adds nothing to the label.
        val keywordPart = keyword?.trim()?.takeIf { it.isNotEmpty() }?.let { "‘$it’" }
        val parts = listOfNotNull(datePart, category?.label, keywordPart)
        // With no date, category or keyword, the label reads "전체 입고 기록".
        return if (parts.isEmpty()) "전체 입고 기록" else parts.joinToString(" ") + " 입고 기록"
    }

    /** 기록 하나를 가리키는 카드. */
    private fun recordTarget(
        record: InventoryRecord,
        dateFrom: String?,
        dateTo: String?,
        keyword: String?,
        category: String?,
        today: LocalDate,
        zone: ZoneId,
    ): AssistantTarget {
        val day = record.effectiveDate(zone)
        val ref = recordRef(record.id)
        val label = "${dayText(day, today)} ${record.category.label} 입고 기록"
        // A record with no item text still gets a title.
        val lead = ItemsText.short(record.itemsText, CARD_TITLE_MAX).ifBlank { "품목 없음" }
        val detail = listOfNotNull(
            record.category.label,
            memoText(record.memo, MEMO_MAX) ?: record.itemCount.takeIf { it > 0 }?.let { "${it}개 품목" },
        ).joinToString(" · ")
        return AssistantTarget(
            ref = ref,
            route = InventoryHomeRoute(
                selectRecordId = record.id,
                dateFrom = dateFrom,
                dateTo = dateTo,
                query = keyword,
                category = category,
            ),
            screenLabel = label,
            card = AssistantCard(
                kind = AssistantCardKind.INVENTORY,
                title = lead,
                subtitle = detail,
                amount = record.totalAmount,
                date = day,
                imagePath = record.imagePath.takeIf { it.isNotBlank() },
            ),
        )
    }

    /** 인자를 읽지 못했을 때 검색하지 않고 돌려주는 오류 결과. */
    private fun dateError(input: Input, today: LocalDate): AssistantToolResult =
        AssistantToolResult(
            data = buildJsonObject {
                // Names are joined with "·", e.g. "date_from·category". Today's date in the
                // message serves as the format example.
                val fields = input.unreadableDates.joinToString("·")
                put(
                    "error",
                    "값을 읽지 못해서 찾지 않았어요. $fields 값을 고쳐 다시 불러 주세요 " +
                        "(날짜는 YYYY-MM-DD, 예: $today / 카테고리는 도도커피·헤이밥·술·기타 중 " +
                        "하나). 이 결과로는 개수나 금액을 답하지 마세요.",
                )
                // Always present here, even if empty, so the agent sees which raw values failed.
                put("ignored", JsonArray(input.ignored.map { JsonPrimitive(it) }))
            },
        )

    /** 검색 기간 안에 드는지(열린 쪽은 무시). */
    private fun inRange(date: LocalDate, from: LocalDate?, to: LocalDate?): Boolean =
        (from == null || !date.isBefore(from)) && (to == null || !date.isAfter(to))

    /** 메모를 한 줄·상한으로 — 비면 null. */
    private fun memoText(memo: String?, max: Int): String? {
        val flat = ItemsText.singleLine(memo.orEmpty()).trim()
        if (flat.isEmpty()) return null
        // The result never exceeds max. At 80, a 100-character memo keeps 79 characters, trims
        // trailing spaces, then adds "…".
        return if (flat.length <= max) flat else flat.take(max - 1).trimEnd() + "…"
    }

    /** 비교 대상 중 이른 날. */
    private fun earliest(dates: List<LocalDate>): LocalDate =
        dates.reduce { a, b -> if (b.isBefore(a)) b else a }

    /** 비교 대상 중 늦은 날. */
    private fun latest(dates: List<LocalDate>): LocalDate =
        dates.reduce { a, b -> if (b.isAfter(a)) b else a }

    /** 이름표의 날짜 — 같은 해면 월·일만, 다른 해면 연도를 붙인다. */
    fun dayText(date: LocalDate, today: LocalDate): String =
        if (date.year == today.year) KoreanFormat.monthDay(date) else "${date.year}년 ${KoreanFormat.monthDay(date)}"
}
