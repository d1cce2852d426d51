/*
 * Wires the inventory feature into the shared assistant: it declares three tools the assistant can
 * call, the screens it can point to, and a prompt guide that tells the model which tool fits which
 * question. The two search tools read a snapshot from the store and then filter it off the
 * caller's thread. The add tool writes through the same store. Three ListRefs instances live as
 * long as the assistant and are handed to the search and add helpers on every call. Navigation by
 * screen name works only when a localIdOf lookup was supplied.
 */
package com.velnerio.feature.inventory.assistant

import com.velnerio.core.ui.assistant.AssistantScreen
import com.velnerio.core.ui.assistant.AssistantTool
import com.velnerio.core.ui.assistant.FeatureAssistant
import com.velnerio.feature.inventory.InventoryHomeRoute
import com.velnerio.feature.inventory.InventoryScanRoute
import com.velnerio.feature.inventory.InventoryStockRoute
import com.velnerio.feature.inventory.model.InventoryCategory
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject

/**
 * 재고 어시스턴트.
 *
 *  - `search_inventory` → 입고 기록(들어온 재고): 날짜 x 카테고리별 금액 + 품목 라인 검색.
 *  - `search_stock`     → 재고 현황(지금 있는 재고): 품목명 + 수량/단위 + 최근 입고일.
 *  - `add_stock`        → 말로 들어온 재고를 입고 기록으로 저장하고 재고 현황에 더함.
 */
class InventoryAssistant(
    private val store: InventoryAssistantStore,
    private val today: () -> LocalDate = { LocalDate.now() },
    private val now: () -> Long = { System.currentTimeMillis() },
    /** 없으면 navScreens 는 비어 있고 resolveNav 는 null 을 돌려준다. */
    private val localIdOf: ((String) -> Long?)? = null,
) : FeatureAssistant {

    // Built once per assistant with the "inv-list" prefix and passed to every search_inventory
    // call, so all calls share one instance.
    internal val listRefs = ListRefs("inv-list")

    // Passed to InventoryAssistantSearch.run by the named calendarRefs argument, next to listRefs,
    // on every search_inventory call.
    internal val calendarRefs = ListRefs("inv-cal")

    // Shared by search_stock and add_stock, so refs from a search and refs from an add come from
    // the same instance.
    internal val stockRefs = ListRefs("inv-stock")

    // Exactly one of the three tools, add_stock, sets writes = true. The two search tools fetch
    // their data from the store before switching to Dispatchers.Default.
    override val tools = listOf(
        AssistantTool(
            name = "search_inventory",
            description =
                "저장된 입고(들어온 재고) 기록을 찾아요. 기록 하나 = 날짜 하나 x 카테고리 하나" +
                    "(도도커피=커피, 헤이밥=식품, 술=술·맥주, 기타)이고 날짜, 카테고리, 그 카테고리의 금액, " +
                    "한 줄 품목, 메모가 있어요. date_from·date_to(YYYY-MM-DD, 양 끝 포함)로 기간을, " +
                    "category로 카테고리를, keyword로 품목명이나 메모(띄어쓰기 무시)를 걸러요. " +
                    "keyword를 주면 그 말이 들어간 품목의 수량 합계(item_totals)도 줘요. " +
                    "by_category는 카테고리별 건수·금액이에요. 지금 남은 수량은 이 도구가 아니라 " +
                    "search_stock이에요. 조건 없이 부르면 전체 기록을 최근 것부터 줘요.",
            inputSchema = InventoryAssistantSearch.inputSchema,
            progressLabel = "재고 기록을 찾고 있어요",
            run = { input ->
                val records = store.records()
                withContext(Dispatchers.Default) {
                    // records() is awaited in the caller's context, and only the filtering runs on
                    // Default. today() is called on each run rather than at construction, so a
                    // long-lived assistant still searches relative to the current date.
                    InventoryAssistantSearch.run(records, input, today(), listRefs, calendarRefs = calendarRefs)
                }
            },
        ),
        AssistantTool(
            name = "search_stock",
            description =
                "재고 현황(지금 있는 재고)을 찾아요. 품목마다 이름(크기 포함, 예: 카스 500ml), " +
                    "카테고리, 수량, 단위, 최근 입고일이 있어요. 수량은 입고 기록을 저장할 때 저절로" +
                    " 더해지고 사장님이 재고 현황에서 직접 고친 값이에요. \"카스 몇 개 있어?\"처럼 " +
                    "지금 남은 수량을 물으면 keyword로 찾아요. 들어온 날·금액은 search_inventory를 " +
                    "써요.",
            inputSchema = InventoryAssistantStock.searchSchema,
            progressLabel = "재고 현황을 보고 있어요",
            run = { input ->
                val stock = store.stock()
                withContext(Dispatchers.Default) {
                    // Follows the same pattern as search_inventory: the stock snapshot is read
                    // first, and only the search runs on Dispatchers.Default.
                    InventoryAssistantStock.search(stock, input, today(), stockRefs)
                }
            },
        ),
        AssistantTool(
            name = "add_stock",
            description =
                "사장님이 들어온 재고를 말로 추가해 달라고 할 때만 써요 (예: \"카스 500ml 24캔 " +
                    "들어왔어 추가해 줘\"). 카테고리마다 입고 기록을 하나씩 오늘 날짜(또는 " +
                    "말한 날짜, 미래는 안 돼요)로 금액 없이 저장하고, 그 품목이 재고 현황에 " +
                    "더해져요. items에 품목마다 name(크기까지, 예: 카스 500ml), quantity(들어온 " +
                    "개수), unit(캔·병·박스·개 ...), category(도도커피·헤이밥·술·기타)를 넣어요. " +
                    "name은 재고 현황에 이미 있는 이름을 알면 그 이름 그대로 써요 (같은 품목이 " +
                    "분명하면 저장할 때 있는 이름으로 맞추고 결과의 matched에 알려 줘요). " +
                    "묻기만 하면 쓰지 말고 search_stock을 써요.",
            inputSchema = InventoryAssistantStock.addSchema,
            progressLabel = "재고를 추가하고 있어요",
            writes = true,
            run = { input ->
                InventoryAssistantStock.add(
                    store = store,
                    input = input,
                    today = today(),
                    now = now(),
                    refs = stockRefs,
                )
            },
        ),
    )

    // Built once at construction in a fixed order: the full list, the calendar, one list per
    // category, stock for all categories, stock per category, then four add screens. With N
    // categories there are 2N + 7 screens.
    override val screens = buildList {
        add(AssistantScreen("screen-inventory-list", "재고 목록 (전체)", InventoryHomeRoute()))
        add(
            AssistantScreen(
                "screen-inventory-calendar",
                "재고 달력 (이번 달, 날짜별 입고)",
                InventoryHomeRoute(view = "calendar"),
            )
        )
        // The id uses the lowercased enum name, while the route filters by category.label. For
        // example, an entry named X yields the id "screen-inventory-x".
        InventoryCategory.entries.forEach { category ->
            add(
                AssistantScreen(
                    "screen-inventory-${category.name.lowercase()}",
                    "${category.label} 재고 목록 (${category.description})",
                    InventoryHomeRoute(category = category.label),
                )
            )
        }
        // This id is the same string as SCREEN_STOCK in the companion object.
        add(AssistantScreen("screen-stock", "재고 현황 (지금 있는 재고, 전체)", InventoryStockRoute()))
        InventoryCategory.entries.forEach { category ->
            add(
                AssistantScreen(
                    "screen-stock-${category.name.lowercase()}",
                    "${category.label} 재고 현황",
                    InventoryStockRoute(category = category.label),
                )
            )
        }
        // Carries no mode, unlike the next three screens, which pass "camera", "gallery" or
        // "files" to InventoryScanRoute.
        add(
            AssistantScreen(
                "screen-inventory-scan",
                "재고 추가 (카메라·갤러리·파일 고르기)",
                InventoryScanRoute(),
            )
        )
        add(
            AssistantScreen(
                "screen-inventory-scan-camera",
                "재고 추가 - 카메라로 스캔",
                InventoryScanRoute("camera"),
            )
        )
        add(
            AssistantScreen(
                "screen-inventory-import-gallery",
                "재고 추가 - 갤러리에서 사진 가져오기",
                InventoryScanRoute("gallery"),
            )
        )
        add(
            AssistantScreen(
                "screen-inventory-import-files",
                "재고 추가 - 파일(사진·PDF)에서 가져오기",
                InventoryScanRoute("files"),
            )
        )
    }

    override val promptGuide = PROMPT_GUIDE

    // A getter, so it is re-evaluated on each access. InventoryNav.SCREENS is returned only when
    // localIdOf is non-null.
    override val navScreens: List<String> get() = localIdOf?.let { InventoryNav.SCREENS } ?: emptyList()

    // Hands the localIdOf lookup to InventoryNav.resolve. If no lookup was supplied, it returns
    // null for every screen name.
    override fun resolveNav(screen: String, args: JsonObject): Any? =
        localIdOf?.let { InventoryNav.resolve(screen, args, it) }

    companion object {
        /**
         * Splits questions by tool: current quantities go to search_stock, while dates and amounts
         * go to search_inventory. add_stock may be called only once per explicit request, with all
         * items batched together. It also maps which ref to show: stock_ref for stock or adds,
         * calendar_ref for the calendar, list_ref for the intake list.
         */
        const val PROMPT_GUIDE =
            "재고는 두 가지예요. 1) 입고 기록: 거래명세서·엑셀 사진에서 읽거나 직접 저장한 " +
            "들어온 기록으로, 날짜마다 카테고리별로 따로예요 (도도커피=커피, 헤이밥=식품, " +
            "술=술·맥주, 기타). 날짜, 금액, 한 줄 품목(예: 카스 500ml 24캔), 메모가 있어요 " +
            "-> search_inventory. " +
            "2) 재고 현황: 지금 있는 품목과 수량(품목 이름은 크기까지, 예: 카스 500ml)이에요. " +
            "입고 기록을 저장하면 저절로 더해지고 사장님이 직접 고칠 수 있어요 -> search_stock. " +
            "\"카스 몇 개 있어?\"처럼 지금 수량은 search_stock으로 답해요. 수량만 물으면 화면은 " +
            "열지 말고(show는 null), 보여 달라고 하면 stock_ref를 보여 주세요. 언제·얼마나 들어왔는지는 " +
            "search_inventory예요. " +
            "\"카스 500ml 24캔 들어왔어 추가해 줘\"처럼 분명히 추가해 달라고 할 때만 add_stock을 " +
            "한 번 쓰고(여러 품목이면 items에 모두 넣어 한 번에), 답은 무엇을 추가했는지 한 문장(예: " +
            "\"카스 500ml 24캔을 추가했어요.\")이고 show는 stock_ref예요. " +
            "카테고리를 말하면 category를 쓰세요. \"달력으로 보여줘\"면 calendar_ref, " +
            "입고 목록이면 list_ref를 보여 주세요."

        /**
         * Matches the id of the all-category stock screen registered in screens.
         */
        const val SCREEN_STOCK = "screen-stock"
    }
}
