/*
 * Implements two assistant tools over the inventory stock list: one searches the current stock and
 * one turns spoken deliveries into saved inbound records. Search reads the category and keyword
 * arguments, filters the stock list and returns a JSON payload with the matching items, some cards
 * and a target that opens the stock screen. Add runs in a fixed order: parseAdd validates the
 * model's JSON, then fileItems settles each item's category and its name against existing stock.
 * Next, recordsToAdd groups the items into one record per category, the store saves them, and
 * stock is read again to report the new quantities. The result also carries an undo that deletes
 * the saved records.
 */
package com.velnerio.feature.inventory.assistant

import com.velnerio.core.common.KoreanFormat
import com.velnerio.core.ui.assistant.AssistantCard
import com.velnerio.core.ui.assistant.AssistantCardKind
import com.velnerio.core.ui.assistant.AssistantTarget
import com.velnerio.core.ui.assistant.AssistantToolResult
import com.velnerio.core.ui.assistant.AssistantUndo
import com.velnerio.feature.inventory.InventoryHomeRoute
import com.velnerio.feature.inventory.InventoryStockRoute
import com.velnerio.feature.inventory.model.InventoryCategory
import com.velnerio.feature.inventory.model.InventoryRecord
import com.velnerio.feature.inventory.model.ItemsText
import com.velnerio.feature.inventory.model.StockItem
import com.velnerio.feature.inventory.model.StockNames
import com.velnerio.feature.inventory.model.StockStats
import com.velnerio.feature.inventory.model.StockText
import java.math.BigDecimal
import java.math.RoundingMode
import java.time.LocalDate
import java.util.concurrent.CancellationException
import kotlin.math.abs
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * AI 비서의 재고 도구 — 재고 현황을 찾고(search_stock), 사장님이 말한 들어온 재고를
 * 입고 기록으로 추가(add_stock)해요.
 */
internal object InventoryAssistantStock {

    /** 재고 품목 id를 "stock-{id}" 형식 ref로 감싸요. */
    fun stockRef(id: Long): String = "stock-$id"

    /**
     * Tool names as the model calls them; search and add each build their own payload shape.
     */
    const val SEARCH_TOOL = "search_stock"
    const val ADD_TOOL = "add_stock"
    const val STOCK_REF_PREFIX = "inv-stock"

    /**
     * Caps how many items go into the search payload. item_count still reports the full match
     * count, and truncated tells the model that items were cut off.
     */
    private const val MAX_RESULTS = 40
    /**
     * At most this many stock cards are built, and only for keyword searches.
     */
    private const val MAX_CARDS = 5

    // ── 재고 현황 도구 ────────────────────────────────────────────────────────

    const val SEARCH_DESCRIPTION = "재고 현황(지금 있는 재고)을 찾아요. 품목마다 이름(크기 포함, 예: 카스 500ml), 카테고리, 수량, 단위, 최근 입고일이 있어요. 수량은 입고 기록을 저장할 때 저절로 더해지고 사장님이 재고 현황에서 직접 고친 값이에요. \"카스 몇 개 있어?\"처럼 지금 남은 수량을 물으면 keyword로 찾아요. 들어온 날·금액은 search_inventory를 써요."

    /**
     * No "required" list is set, so an empty input object is valid and searches the whole stock.
     */
    val searchSchema: JsonObject = buildJsonObject {
        put("type", "object")
        put("properties", buildJsonObject {
            put("keyword", buildJsonObject {
                put("type", "string")
                put("description", "품목 이름의 일부 (띄어쓰기 무시), 예: 카스. 주지 않으면 전체")
            })
            put("category", buildJsonObject {
                put("type", "string")
                // The enum is generated from InventoryCategory labels, but the description beside
                // it names the four labels by hand.
                put("enum", JsonArray(InventoryCategory.entries.map { JsonPrimitive(it.label) }))
                put("description", "카테고리 하나만: 도도커피 / 헤이밥 / 술 / 기타. 주지 않으면 전체")
            })
        })
        // keyword·category 둘 다 생략 가능 (전체 재고).
    }

    /**
     * Validates the category, filters stock with StockStats.filter, and returns a payload, cards
     * and a screen target. The screen target is always the last entry in the target list.
     */
    fun search(
        stock: List<StockItem>,
        input: JsonObject,
        today: LocalDate,
        refs: ListRefs,
    ): AssistantToolResult {
        // The keyword is cut to 40 characters before filtering, before it is echoed in filter, and
        // before it is used in the screen route.
        val keyword = AssistantArgs.string(input, "keyword")?.take(40)
        val categoryRaw = AssistantArgs.string(input, "category")
        val category = InventoryCategory.parse(categoryRaw)
        // "전부" or "ALL " trims and lowercases into ALL_WORDS, so category stays null and the whole
        // stock is searched. An unparsed word like "음료" returns an error instead of silently
        // widening the search.
        if (categoryRaw != null && category == null &&
            categoryRaw.trim().lowercase() !in ALL_WORDS
        ) {
            // 읽지 못한 카테고리는 전체로 넘기지 않고 다시 묻게 해요.
            return error("category 값을 읽지 못했어요: $categoryRaw. 도도커피·헤이밥·술·기타 중 하나로 다시 불러 주세요.")
        }

        // A null keyword becomes an empty string here, which StockStats.filter receives as "no
        // keyword".
        val filtered = StockStats.filter(stock, category, keyword.orEmpty())
        // 필터에서 만든 stock_ref로 재고 화면을 같은 필터로 열어요.
        val screen = screenTarget(category, keyword, refs, filtered.size)

        val payload = buildJsonObject {
            put("filter", buildJsonObject {
                keyword?.let { put("keyword", it) }
                category?.let { put("category", it.label) }
            })
            put("item_count", filtered.size)
            // With 57 matches, item_count is 57, truncated is true and only the first 40 items are
            // listed.
            put("truncated", filtered.size > MAX_RESULTS)
            put("items", JsonArray(filtered.take(MAX_RESULTS).map { item ->
                buildJsonObject {
                    // Uses the same "stock-{id}" ref that stockCard gives the matching card.
                    put("ref", stockRef(item.id))
                    put("name", NumberMask.mask(item.name))
                    put("category", item.category.label)
                    put("quantity", quantityJson(item.quantity))
                    put("unit", item.unit)
                    item.lastInDate?.let { put("last_in_date", it.toString()) }
                }
            }))
            // Gives the model the ref of the screen target built from the same filter, so it can
            // point back to that screen.
            put("stock_ref", screen.ref)
            put(
                "note",
                "재고 현황의 지금 수량이에요 (입고 기록으로 더해지고 사장님이 직접 고친 값). 판매로 줄어든 건 사장님이 고친 만큼만 반영돼요.",
            )
        }
        // 카드는 keyword로 찾을 때만 만들어요.
        val cards = if (keyword != null) {
            // Cards come from the unmasked StockItem, but their count follows the same filtered
            // order as the payload.
            filtered.take(MAX_CARDS).map { stockCard(it, today) }
        } else {
            emptyList()
        }
        return AssistantToolResult(payload, cards + screen)
    }

    // ── 재고 추가 도구 ───────────────────────────────────────────────────────

    const val ADD_MEMO = "AI 비서로 추가"
    /**
     * Also checked in parseAdd, because a model may send more items than the schema's maxItems
     * allows.
     */
    const val MAX_ITEMS = 30
    private const val MAX_NAME = 60
    /**
     * Upper bound for a single item's quantity. parseAdd rejects anything above it, and anything
     * at or below zero.
     */
    private const val MAX_QUANTITY = 100_000.0

    const val ADD_DESCRIPTION = "사장님이 들어온 재고를 말로 추가해 달라고 할 때만 써요 (예: \"카스 500ml 24캔 들어왔어 추가해 줘\"). 카테고리마다 입고 기록을 하나씩 오늘 날짜(또는 말한 날짜, 미래는 안 돼요)로 금액 없이 저장하고, 그 품목이 재고 현황에 더해져요. items에 품목마다 name(크기까지, 예: 카스 500ml), quantity(들어온 개수), unit(캔·병·박스·개 ...), category(도도커피·헤이밥·술·기타)를 넣어요. name은 재고 현황에 이미 있는 이름을 알면 그 이름 그대로 써요 (같은 품목이 분명하면 저장할 때 있는 이름으로 맞추고 결과의 matched에 알려 줘요). 묻기만 하면 쓰지 말고 search_stock을 써요."

    val addSchema: JsonObject = buildJsonObject {
        put("type", "object")
        put("properties", buildJsonObject {
            put("items", buildJsonObject {
                put("type", "array")
                put("minItems", 1)
                put("maxItems", MAX_ITEMS)
                put("items", buildJsonObject {
                    put("type", "object")
                    put("properties", buildJsonObject {
                        put("name", buildJsonObject {
                            put("type", "string")
                            put("description", "품목 이름과 크기, 예: 카스 500ml / 원두 1kg")
                        })
                        put("quantity", buildJsonObject {
                            put("type", "number")
                            put("description", "들어온 개수, 예: 24")
                        })
                        put("unit", buildJsonObject {
                            put("type", "string")
                            put("description", "개수의 단위, 예: 캔, 병, 박스, 봉, 개 (없으면 개)")
                        })
                        put("category", buildJsonObject {
                            put("type", "string")
                            put("enum", JsonArray(InventoryCategory.entries.map { JsonPrimitive(it.label) }))
                            put("description", "도도커피(커피) / 헤이밥(식품·음료) / 술(술·맥주) / 기타")
                        })
                    })
                    // Only name and quantity are required by the schema, yet parseAdd still saves
                    // an item with a missing quantity as 1.
                    put("required", JsonArray(listOf(JsonPrimitive("name"), JsonPrimitive("quantity"))))
                })
            })
            put("date", buildJsonObject {
                put("type", "string")
                put("description", "들어온 날 YYYY-MM-DD. 말하지 않으면 주지 마세요 (오늘). 미래 날짜는 안 돼요")
            })
        })
        // Only items is required. date is left out when the user did not name a day.
        put("required", JsonArray(listOf(JsonPrimitive("items"))))
    }

    /** add_stock 입력의 품목 한 줄. */
    data class AddItem(val name: String, val quantity: Double, val unit: String, val category: InventoryCategory?)

    /**
     * In every error path of parseAdd, items is empty and date is null, so callers check error
     * first.
     */
    data class AddInput(
        val items: List<AddItem>,
        /** null이면 오늘. */
        val date: LocalDate?,
        /** 말로 돌려줄 오류 (null이면 정상). */
        val error: String? = null,
    )

    /** 수량 읽기 결과 — 없으면 Missing(1개로 저장), 읽지 못하면 Invalid. */
    sealed interface QuantityRead {
        data class Value(val quantity: Double, val unit: String?) : QuantityRead
        data object Missing : QuantityRead
        data object Invalid : QuantityRead
    }

    /**
     * 수량 덩어리의 첫 숫자를 읽어요. 모델은 "24개"·"24 박스"처럼 덩어리째 담기도 해서
     * 덩어리에서도 수량을 건지고, 뒤에 붙은 단위("2묶음"이면 "묶음")도 함께 받아요.
     */
    fun readQuantity(element: JsonElement?): QuantityRead {
        // Both an absent key and an explicit JSON null mean "not given". The caller turns this
        // into a quantity of 1.
        if (element == null || element is JsonNull) return QuantityRead.Missing
        val primitive = element as? JsonPrimitive ?: return QuantityRead.Invalid
        // Non-string primitives are read as plain numbers: 24 becomes Value(24.0, null), while
        // true or NaN become Invalid.
        if (!primitive.isString) {
            val number = primitive.content.toDoubleOrNull()
            return if (number != null && abs(number).isFinite()) {
                QuantityRead.Value(number, null)
            } else {
                QuantityRead.Invalid
            }
        }
        val raw = primitive.content.trim()
        if (raw.isEmpty()) return QuantityRead.Missing
        // The pattern is anchored at the start, so "약 24" does not match and is Invalid. "1,200
        // 박스" matches and yields 1200.0 with unit "박스".
        val m = LEADING_QUANTITY.find(raw) ?: return QuantityRead.Invalid
        val number = m.groupValues[1].replace(",", "").toDoubleOrNull()
        if (number == null || !abs(number).isFinite()) return QuantityRead.Invalid
        // An empty unit group becomes null, so "24" gives Value(24.0, null). A negative JSON
        // number passes here and is rejected later by the range check.
        return QuantityRead.Value(number, m.groupValues[2].ifEmpty { null })
    }

    /** 입력을 검증해 (items, date) 또는 말로 돌려줄 오류로 읽어요. */
    fun parseAdd(input: JsonObject, today: LocalDate): AddInput {
        // A missing or non-array items value becomes an empty list, which leads to the "품목을 알려
        // 주세요" error.
        val rawItems = input["items"] as? JsonArray ?: emptyList()
        var refused: AddItem? = null
        val items = rawItems.mapNotNull { raw ->
            val obj = raw as? JsonObject ?: return@mapNotNull null
            val name = AssistantArgs.string(obj, "name")
                ?.let { ItemsText.safeName(it) }
                // 이름은 다듬은 뒤 60자까지만, 비면 건너뛰어요.
                ?.take(MAX_NAME)?.ifEmpty { null }
                ?: return@mapNotNull null
            // 단위는 공백을 빼고 8자까지만 받아요.
            val unit = AssistantArgs.string(obj, "unit")
                ?.filterNot { it.isWhitespace() }?.take(8).orEmpty()
            // Missing quantity becomes 1.0 with no unit. A parsed value keeps any unit found
            // inside the quantity text.
            val (quantity, readUnit) = when (val read = readQuantity(obj["quantity"])) {
                QuantityRead.Missing -> 1.0 to null
                is QuantityRead.Value -> read.quantity to read.unit
                QuantityRead.Invalid -> {
                    // Only the first unreadable quantity is remembered, and its item is dropped.
                    // Its unit and null category are never used beyond this point.
                    if (refused == null) refused = AddItem(name, 0.0, unit, null)
                    return@mapNotNull null
                }
            }
            // An explicit unit wins over one read from the quantity: quantity "24캔" with unit "박스"
            // saves "박스", while quantity "2묶음" with no unit saves "묶음".
            AddItem(
                name = name,
                quantity = quantity,
                unit = unit.ifEmpty { readUnit ?: "" },
                category = InventoryCategory.parse(AssistantArgs.string(obj, "category")),
            )
        }
        // An unreadable quantity is reported before all other checks, even when other items parsed
        // fine.
        refused?.let {
            return AddInput(emptyList(), null, "${it.name}의 수량을 숫자로 알려 주세요 (예: quantity 24, unit \"캔\").")
        }
        if (items.isEmpty()) {
            return AddInput(emptyList(), null, "품목을 알려 주세요. items에 name과 quantity를 넣어 다시 불러 주세요.")
        }
        // The count is checked after non-object and nameless items are dropped, so only usable
        // items count toward the limit.
        if (items.size > MAX_ITEMS) {
            return AddInput(emptyList(), null, "한 번에 품목 ${MAX_ITEMS}개까지 추가할 수 있어요.")
        }
        // The range is (0, 100000]. A fractional 0.5 passes this check, while 0, -3 and 150000
        // return an error naming the first offending item.
        items.firstOrNull { it.quantity <= 0 || it.quantity > MAX_QUANTITY }?.let {
            return AddInput(emptyList(), null, "${it.name}의 수량을 다시 알려 주세요 (1 이상).")
        }

        // The date is checked only after all items pass, so an item error hides a bad date.
        val dateRaw = AssistantArgs.string(input, "date")
        val date = dateRaw?.let { KoreanFormat.parseDate(it) }
        if (dateRaw != null && date == null) {
            return AddInput(emptyList(), null, "date를 읽지 못했어요: $dateRaw. YYYY-MM-DD로 다시 불러 주세요.")
        }
        // Today itself is allowed. Only a date strictly after today is refused.
        if (date != null && date.isAfter(today)) {
            return AddInput(emptyList(), null, "미래 날짜(${date})에는 추가할 수 없어요. 들어온 날을 다시 확인해 주세요.")
        }
        return AddInput(items, date)
    }

    /** 재고 현황에 이미 있는 이름으로 맞춘 결과 — 결과의 matched로 알려 줘요. */
    data class NameMatch(val given: String, val savedAs: String, val category: InventoryCategory)

    /** 품목마다 카테고리를 정하고, 재고 현황에 있는 이름으로 맞춰요. */
    fun fileItems(input: AddInput, stock: List<StockItem>): Pair<List<Pair<InventoryCategory, AddItem>>, List<NameMatch>> {
        // 카테고리는 지정한 것 > 재고 현황에서 그 이름의 카테고리 > 기타.
        val named = mutableListOf<NameMatch>()
        /**
         * Each item keeps its input order and is paired with its resolved category. Every item
         * whose name StockNames.match returns non-null is listed in NameMatch.
         */
        val filed = input.items.map { item ->
            val resolved = item.category
                ?: StockNames.categoryOf(item.name, stock)
                ?: InventoryCategory.OTHER
            // Name matching runs within the resolved category, and the returned name replaces the
            // given one in the saved item.
            val saved = StockNames.match(item.name, resolved, stock)
            if (saved != null) {
                named.add(NameMatch(item.name, saved, resolved))
                resolved to item.copy(name = saved)
            } else {
                resolved to item
            }
        }
        return filed to named
    }

    /** 카테고리마다 입고 기록을 하나씩 만들어요 (날짜가 없으면 오늘). */
    fun recordsToAdd(input: AddInput, stock: List<StockItem>, today: LocalDate, now: Long): List<InventoryRecord> {
        // A null date from parseAdd means today.
        val date = input.date ?: today
        // Groups the filed items by category, keeping each group's items in input order.
        val byCategory = linkedMapOf<InventoryCategory, MutableList<AddItem>>()
        fileItems(input, stock).first.forEach { (category, item) ->
            byCategory.getOrPut(category) { mutableListOf() } += item
        }
        // Records follow the InventoryCategory.entries order, not input order. For example, inputs
        // in two categories give exactly two records, each listing its own items joined by ", ".
        return InventoryCategory.entries.mapNotNull { category ->
            val items = byCategory[category] ?: return@mapNotNull null
            // 품목마다 이름·수량·단위를 한 조각으로 이어 붙여요.
            val itemsText = items.joinToString(", ") {
                StockText.piece(it.name, it.quantity, it.unit)
            }
            InventoryRecord(
                date = date,
                totalAmount = null,
                itemsText = itemsText,
                category = category,
                memo = ADD_MEMO,
                imagePath = "",
                createdAt = now,
                updatedAt = now,
            )
        }
    }

    /** 추가 도구를 실행해요 — 입고 기록을 저장하고 되돌리기와 지금 재고(stock_now)를 함께 돌려줘요. */
    suspend fun add(
        store: InventoryAssistantStore,
        input: JsonObject,
        today: LocalDate,
        now: Long,
        refs: ListRefs,
    ): AssistantToolResult {
        // Validation errors return before the store is touched, so nothing is saved.
        val args = parseAdd(input, today)
        args.error?.let { return error(it) }
        // If reading stock fails, saving still goes ahead with an empty list: categories fall back
        // to the given one or OTHER, and no names are matched. Cancellation is rethrown so the
        // coroutine still stops.
        val stock = try {
            store.stock()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            emptyList()
        }
        // fileItems runs again inside recordsToAdd with the same arguments. This call only keeps
        // the name matches for the payload.
        val filedNames = fileItems(args, stock).second
        val records = recordsToAdd(args, stock, today, now)
        val ids = store.addRecords(records)
        // zip pairs each record with its returned id by position. If fewer ids come back, the
        // extra records are left out of saved.
        val saved = records.zip(ids) { record, id -> record.copy(id = id) }

        // The undo reports success when deleteIfUnchanged removes at least one of the saved
        // records.
        val undo = AssistantUndo(label = "되돌리기") {
            store.deleteIfUnchanged(saved).removed > 0
        }

        // category is set only when every saved record shares one category. The keys come from the
        // saved items' lines, de-duplicated.
        val target = addedScreenTarget(
            category = saved.map { it.category }.distinct().singleOrNull(),
            keys = saved.flatMap { StockText.lines(it.category, it.itemsText) }
                .map { it.category to it.key }.toSet().map { it.second }.distinct(),
            refs = refs,
        )
        // stock_now에는 이번에 더해진 품목만 담아요.
        val addedKeys = saved.flatMap { StockText.lines(it.category, it.itemsText) }
            .map { it.category to it.key }.toSet()
        // Stock is read after saving so stock_now shows quantities that include this delivery. The
        // list is limited to (category, key) pairs that were just added, and a failed read leaves
        // it empty without undoing the save.
        val stockNow = try {
            store.stock().filter { (it.category to it.key) in addedKeys }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            emptyList()
        }

        val payload = buildJsonObject {
            put("saved", true)
            put("records", JsonArray(saved.map { record ->
                buildJsonObject {
                    put("ref", InventoryAssistantSearch.recordRef(record.id))
                    put("date", record.date.toString())
                    put("category", record.category.label)
                    put("items_text", record.itemsText)
                }
            }))
            put("stock_now", JsonArray(stockNow.map { item ->
                buildJsonObject {
                    put("name", item.name)
                    put("category", item.category.label)
                    put("quantity", quantityJson(item.quantity))
                    put("unit", item.unit)
                }
            }))
            if (filedNames.isNotEmpty()) {
                // 사장님이 말한 이름과 다르게, 재고 현황의 이름으로 저장된 품목.
                put("matched", JsonArray(filedNames.map { match ->
                    buildJsonObject {
                        put("given", match.given)
                        put("saved_as", match.savedAs)
                        put("category", match.category.label)
                    }
                }))
            }
            put("stock_ref", target.ref)
            put(
                "note",
                (if (filedNames.isNotEmpty()) {
                    "matched의 품목은 재고 현황에 있던 이름(saved_as)으로 저장했으니 답에서 그 이름으로 말해 주세요. "
                } else {
                    ""
                }) +
                    "입고 기록으로 저장했고 재고 현황에 더했어요. 금액은 비어 있어요. 사장님이 되돌리기를 누르면 아직 고치지 않은 이 기록이 지워지고 재고도 원래대로 돌아가요 (그 사이 사장님이 고친 기록은 남겨 둬요)."
            )
        }
        // Targets list one target per saved record and then the stock screen target, with the undo
        // attached.
        return AssistantToolResult(payload, saved.map { recordTarget(it, today) } + target, undo)
    }

    // ── 화면 이동 대상 ───────────────────────────────────────────────────────

    private fun screenTarget(
        category: InventoryCategory?,
        keyword: String?,
        refs: ListRefs,
        count: Int,
        label: String? = null,
    ): AssistantTarget {
        // The ref is keyed on the category name and keyword key joined by "|". A missing part
        // joins as "null", so each filter pair maps to one ref.
        val ref = refs.refFor(listOf(category?.name, keyword?.let { StockText.key(it) }).joinToString("|"))
        val title = label ?: buildString {
            append("재고 현황")
            category?.let { append(" ").append(it.label) }
            keyword?.let { append(" ‘").append(it).append("’") }
        }
        // Without a label, the screen label carries the match count, for example "재고 현황 술 ‘카스’
        // (3)".
        return AssistantTarget(
            ref = ref,
            route = InventoryStockRoute(category = category?.label, query = keyword),
            screenLabel = if (label == null) "$title ($count)" else title + (category?.let { " (${it.label})" } ?: ""),
        )
    }

    private fun addedScreenTarget(
        category: InventoryCategory?,
        keys: List<String>,
        refs: ListRefs,
    ): AssistantTarget {
        // Keys are joined with spaces into a highlight query. An empty key list gives null, so no
        // highlight is set.
        val query = keys.joinToString(" ").takeIf(String::isNotEmpty)
        // The "added" prefix keeps these refs apart from search refs built from the same category.
        val ref = refs.refFor(listOf("added", category?.name, query).joinToString("|"))
        val title = "재고 현황" + (category?.let { " (${it.label})" } ?: "")
        return AssistantTarget(ref, InventoryStockRoute(category = category?.label, highlight = query), title)
    }

    /**
     * The card title is the item name plus its quantityText. The subtitle drops the last-in part
     * when lastInDate is null.
     */
    private fun stockCard(item: StockItem, today: LocalDate): AssistantTarget = AssistantTarget(
        ref = stockRef(item.id),
        route = InventoryStockRoute(category = item.category.label, query = item.name),
        screenLabel = "재고 현황 ${item.name}",
        card = AssistantCard(
            kind = AssistantCardKind.INVENTORY,
            title = "${item.name} ${item.quantityText}",
            subtitle = listOf(
                item.category.label,
                item.lastInDate?.let { "최근 입고 ${InventoryAssistantSearch.dayText(it, today)}" },
            ).filterNotNull().joinToString(" · "),
            date = item.lastInDate,
        ),
    )

    /**
     * Opens the home screen with the saved record selected, using today if the record has no date.
     */
    private fun recordTarget(record: InventoryRecord, today: LocalDate): AssistantTarget = AssistantTarget(
        ref = InventoryAssistantSearch.recordRef(record.id),
        route = InventoryHomeRoute(selectRecordId = record.id),
        screenLabel = "${InventoryAssistantSearch.dayText(record.date ?: today, today)} ${record.category.label} 입고 기록",
        card = AssistantCard(
            AssistantCardKind.INVENTORY,
            ItemsText.short(record.itemsText, 40),
            "${record.category.label} · AI 비서로 추가",
            null,
            record.date ?: today,
        ),
    )

    /**
     * Error results carry only the message, with no targets and no undo.
     */
    private fun error(message: String): AssistantToolResult =
        AssistantToolResult(buildJsonObject { put("error", message) })

    /** 수량을 소수 셋째 자리까지 반올림하고, 정수면 정수로 내보내요. */
    private fun quantityJson(value: Double): JsonPrimitive {
        // Rounds the quantity to three decimals and drops trailing zeros. For example, 1.23456
        // becomes 1.235 and 1.2 becomes 1.2.
        val stripped = BigDecimal.valueOf(value).setScale(3, RoundingMode.HALF_UP).stripTrailingZeros()
        // 24.0 strips to scale 0, and 100.0 strips to 1E+2 with scale -2. Both take this branch
        // and are sent as the whole numbers 24 and 100.
        if (stripped.scale() <= 0) return JsonPrimitive(stripped.toLong())
        return JsonPrimitive(stripped.toDouble())
    }

    // "24개"/"24 박스"처럼 수량과 단위가 덩어리째 오면 수량만 건지고 단위는 따로 받아요.
    private val LEADING_QUANTITY = Regex("""^\s*(\d[\d,]*(?:\.\d+)?)\s*([가-힣A-Za-z]{1,6})?""")

    // category로 오면 카테고리 없이 전체로 보는 말들.
    private val ALL_WORDS = setOf("전체", "all", "모두", "전부")
}
