package com.velnerio.feature.assistant.screen

import com.velnerio.core.ai.AiTool
import com.velnerio.core.ai.AiToolCall
import com.velnerio.core.ai.AiToolOutput
import com.velnerio.core.ui.navigation.AppRoutes
import java.util.concurrent.CancellationException
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.put
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.roundToInt

/**
 * AI가 앱 화면을 읽고, 누르고, 스크롤하고, 입력하고, 다른 화면을 여는 도구들.
 * 모든 결과에는 지금 화면의 내용이 함께 붙는다.
 */
class ScreenTools(
    private val driver: ScreenDriver,
    private val hosts: ScreenHostSlot,
) {

    val aiTools: List<AiTool> = listOf(
        AiTool(
            name = READ,
            description =
                "지금 앱 화면을 읽어요: 화면 이름, 확인 창인지, 요소 목록(id, kind, label, value, state). 다른 화면 도구의 결과에도 항상 화면이 붙어 있으니, 처음 화면을 볼 때만 써요.",
            inputSchema = objectSchema {},
        ),
        AiTool(
            name = TAP,
            description =
                "화면 요소(버튼, 탭, 칩, 목록 행, 카드)를 id로 눌러요. id는 가장 최근 screen 결과의 것만 써요. locked 요소(삭제·빼기·초기화·로그아웃 같은 것, 저장하지 않고 나가기·다시 분석 확인, API 키 창의 버튼)는 누를 수 없어요.",
            inputSchema = objectSchema(required = listOf("id")) {
                put("id", buildJsonObject {
                    put("type", "integer")
                    put("description", "누를 요소의 id")
                })
            },
        ),
        AiTool(
            name = SCROLL_TO,
            description =
                "화면에서 글자(구역 제목, 항목 이름)를 찾아 그 부분이 화면 위쪽에 오게 스크롤해요. 아직 안 보이는 아래쪽 내용도 스크롤하며 찾아요. 예: \"업무 도구\", \"계약 내용\".",
            inputSchema = objectSchema(required = listOf("text")) {
                put("text", buildJsonObject {
                    put("type", "string")
                    put("description", "찾을 글자(화면에 보이는 그대로)")
                })
            },
        ),
        AiTool(
            name = SCROLL,
            description =
                "화면의 주 목록을 한 화면만큼 위/아래로, 또는 맨 위/맨 아래로 스크롤해요.",
            inputSchema = objectSchema(required = listOf("direction")) {
                put("direction", buildJsonObject {
                    put("type", "string")
                    put("enum", buildJsonArray {
                        for (direction in DIRECTIONS) add(JsonPrimitive(direction))
                    })
                })
            },
        ),
        AiTool(
            name = TYPE,
            description =
                "검색창 같은 입력칸(kind field)에 글자를 넣어요(원래 글자는 바뀌어요). 비밀번호·API 키 칸은 안 돼요.",
            inputSchema = objectSchema(required = listOf("id", "text")) {
                put("id", buildJsonObject {
                    put("type", "integer")
                    put("description", "입력칸 id")
                })
                put("text", buildJsonObject {
                    put("type", "string")
                    put("description", "넣을 글자")
                })
            },
        ),
        AiTool(
            name = BACK,
            description =
                "뒤로 가기(휴대폰의 뒤로 버튼과 같아요). 확인 창이 열려 있으면 그 창을 닫아요. 저장하지 않은 내용이 있으면 화면이 확인 창을 띄우는데, 그 선택은 사장님이 직접 해요.",
            inputSchema = objectSchema {},
        ),
        AiTool(
            name = OPEN,
            description =
                "도구 결과의 ref나 screen- ref의 화면을 지금 열어요(지금 화면 위에 쌓여요). 연 다음 그 화면에서 스크롤하거나 누를 때 써요. 화면만 보여 주면 될 때는 respond의 show를 써요.",
            inputSchema = objectSchema(required = listOf("ref")) {
                put("ref", buildJsonObject {
                    put("type", "string")
                    put("description", "열 화면의 ref")
                })
            },
        ),
    )

    /** 이 클래스가 다루는 도구 이름들. */
    val names: Set<String> = aiTools.mapTo(linkedSetOf()) { it.name }

    /** 이 클래스의 도구인가. */
    fun has(name: String): Boolean = name in names

    /** 도구를 실행하는 동안 보여 줄 진행 문구. */
    fun progressLabel(name: String): String = when (name) {
        OPEN -> "화면을 열고 있어요"
        SCROLL_TO, SCROLL -> "스크롤하고 있어요"
        TAP -> "버튼을 누르고 있어요"
        TYPE -> "글자를 입력하고 있어요"
        BACK -> "뒤로 가고 있어요"
        else -> "화면을 보고 있어요"
    }

    /** 화면을 바꿀 수 있는 도구인가. 읽기만 하는 [READ]는 아니다. */
    fun changesScreen(name: String): Boolean = has(name) && name != READ

    suspend fun run(
        call: AiToolCall,
        first: Boolean,
        destinations: (String) -> ScreenDestination?,
        screenNameOf: (String?) -> String?,
    ): AiToolOutput {
        val context = Context(first, screenNameOf)
        val input = call.input
        return when (call.name) {
            SCROLL_TO -> context.scrollTo(input.string("text"))
            TAP -> context.tap(input.int("id"))
            OPEN -> context.open(input.string("ref"), destinations)
            BACK -> context.back()
            READ -> context.result()
            TYPE -> context.type(input.int("id"), input.string("text"))
            SCROLL -> context.scroll(input.string("direction"))
            else -> context.result(error = "알 수 없는 화면 도구예요: ${call.name}")
        }
    }

    // ------------------------------------------------------------------
    // 한 번의 도구 호출 안에서 쓰는 문맥

    /**
     * 한 번의 도구 호출 동안 쓰는 문맥. [first]면 화면이 자리 잡도록 캡처 전에 더 기다리고,
     * [screenNameOf]는 route로 화면 이름을 알아낸다.
     */
    private inner class Context(
        val first: Boolean,
        private val screenNameOf: (String?) -> String?,
    ) {
        suspend fun capture(): ScreenTree? = driver.capture(minSettleMillis = if (first) FIRST_SETTLE_MILLIS else 0L)

        /**
         * 결과에 지금 화면을 붙여 돌려준다. [tree]가 없으면 [settle]만큼 기다렸다가 다시 캡처한다.
         * [refused]면 사장님이 직접 해야 한다는 표시(`owner_must_do_it`)를 붙인다.
         */
        suspend fun result(
            message: String? = null,
            error: String? = null,
            tree: ScreenTree? = null,
            settle: Long = 0L,
            refused: Boolean = false,
        ): AiToolOutput {
            val read = tree ?: driver.capture(minSettleMillis = if (first) maxOf(settle, FIRST_SETTLE_MILLIS) else settle)
            val name = screenNameOf(route())
            return output(
                buildJsonObject {
                    if (error != null) put("error", error) else put("ok", true)
                    if (refused) put("owner_must_do_it", true)
                    if (message != null) put("result", message)
                    put("screen", read?.let { ScreenSnapshot.json(it, name) } ?: JsonPrimitive("앱 화면이 보이지 않아요"))
                },
                isError = error != null,
            )
        }

        /** 앱 화면이 보이지 않을 때의 결과. */
        suspend fun noWindow(): AiToolOutput = output(
            buildJsonObject {
                put("error", "앱 화면이 보이지 않아요(앱이 뒤에 있어요). 화면 도구 없이 답해 주세요.")
            },
            isError = true,
        )

        /** 지금 화면의 route. 호스트가 없거나 읽지 못하면 null. */
        suspend fun route(): String? {
            val host = hosts.current ?: return null
            return try {
                host.currentRoute()
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (exception: Exception) {
                null
            }
        }

        private fun output(json: JsonObject, isError: Boolean): AiToolOutput =
            AiToolOutput(json.toString(), isError)
    }

    // ------------------------------------------------------------------
    // 화면 조작

    private suspend fun Context.tap(id: Int?): AiToolOutput {
        if (id == null) return result(error = "id가 필요해요.")
        val tree = capture() ?: return noWindow()
        val target = tree.node(id)
            ?: return result(error = missing(id), tree = tree)
        // 누를 수 없는 요소면 가장 가까운 누를 수 있는 조상을 누른다.
        val node = when {
            target.clickable -> target
            else -> tree.ancestors(target).firstOrNull { it.clickable } ?: return result(
                error = "‘${nameFor(target)}’은(는) 누를 수 있는 요소가 아니에요.",
                tree = tree,
            )
        }
        ScreenSafety.tapRefusal(node, tree)?.let { reason ->
            return result(error = reason, tree = tree, refused = true)
        }
        if (node.disabled) {
            return result(error = "‘${nameFor(node)}’은(는) 지금 누를 수 없어요(비활성).", tree = tree)
        }
        // 보이지 않는 요소는 먼저 화면 위쪽으로 스크롤해 둔다.
        if (node.visible == null && bringNearTop(tree, node)) driver.capture(minSettleMillis = 150)
        return if (driver.click(node.id)) {
            result(message = "‘${nameFor(node)}’을(를) 눌렀어요.", settle = TAP_SETTLE_MILLIS)
        } else {
            result(error = "‘${nameFor(node)}’을(를) 누르지 못했어요.")
        }
    }

    private suspend fun Context.scrollTo(text: String?): AiToolOutput {
        val query = text?.trim().orEmpty()
        if (ScreenText.normalize(query).isEmpty()) return result(error = "찾을 글자(text)가 필요해요.")

        var tree = capture() ?: return noWindow()
        var target = ScreenSearch.find(tree, query)
        var pages = 0
        // 처음 자리: 위에서부터 다시 찾을 때 여기까지만 내려간다.
        val start = ScreenSearch.mainScrollable(tree)?.vScroll

        while (target == null && pages < MAX_PAGES) {
            val main = ScreenSearch.mainScrollable(tree) ?: break
            val scroll = main.vScroll ?: break
            if (!scroll.canScrollDown) break
            if (!driver.scrollBy(main.id, dy = pageOf(main))) break
            pages++
            tree = driver.capture(minSettleMillis = SCROLL_SETTLE_MILLIS) ?: return noWindow()
            target = ScreenSearch.find(tree, query)
        }

        // 아래에서 못 찾았고 아직 위가 있으면 맨 위로 갔다가, 처음 있던 자리까지 다시 본다.
        if (target == null && start != null && start.canScrollUp && pages < MAX_PAGES) {
            val top = ScreenSearch.mainScrollable(tree)
            if (top != null && scrollToTop(top)) {
                pages++
                tree = driver.capture(minSettleMillis = SCROLL_SETTLE_MILLIS) ?: return noWindow()
                target = ScreenSearch.find(tree, query)
            }
            while (target == null && pages < MAX_PAGES) {
                val main = ScreenSearch.mainScrollable(tree) ?: break
                val scroll = main.vScroll ?: break
                if (!scroll.canScrollDown || scroll.value >= start.value) break
                if (!driver.scrollBy(main.id, dy = pageOf(main))) break
                pages++
                tree = driver.capture(minSettleMillis = SCROLL_SETTLE_MILLIS) ?: return noWindow()
                target = ScreenSearch.find(tree, query)
            }
        }

        val found = target ?: return result(
            error = "‘${ScreenText.forAi(query, 30)}’을(를) 이 화면에서 찾지 못했어요. 아래 화면 요소의 이름으로 다시 찾거나 다른 화면을 열어 보세요.",
            tree = tree,
        )
        val moved = bringNearTop(tree, found)
        val name = nameFor(found)
        return result(
            message = if (moved) "‘$name’이(가) 화면 위쪽에 보이게 스크롤했어요." else "‘$name’은(는) 이미 화면에 보여요.",
            settle = if (moved) SCROLL_SETTLE_MILLIS else 0,
        )
    }

    private suspend fun Context.scroll(direction: String?): AiToolOutput {
        val word = direction?.trim()?.lowercase().orEmpty()
        if (word !in DIRECTIONS) return result(error = "direction은 up, down, top, bottom 중 하나예요.")
        val tree = capture() ?: return noWindow()
        val main = ScreenSearch.mainScrollable(tree)
            ?: return result(error = "이 화면에는 스크롤할 목록이 없어요.", tree = tree)
        val scroll = main.vScroll ?: return result(error = "이 화면에는 스크롤할 목록이 없어요.", tree = tree)

        val ok = when (word) {
            "top" -> if (scroll.canScrollUp) scrollToTop(main) else { return result(message = "이미 맨 위예요.", tree = tree) }
            "bottom" -> if (scroll.canScrollDown) scrollToBottom(main) else {
                return result(message = "이미 맨 아래예요.", tree = tree)
            }
            "down" -> if (scroll.canScrollDown) driver.scrollBy(main.id, dy = pageOf(main)) else {
                return result(message = "이미 맨 아래예요.", tree = tree)
            }
            else -> if (scroll.canScrollUp) driver.scrollBy(main.id, dy = -pageOf(main)) else {
                return result(message = "이미 맨 위예요.", tree = tree)
            }
        }
        if (!ok) return result(error = "스크롤하지 못했어요.", tree = tree)
        val where = mapOf("up" to "위로", "down" to "아래로", "top" to "맨 위로", "bottom" to "맨 아래로")
        return result(message = "${where.getValue(word)} 스크롤했어요.", settle = SCROLL_SETTLE_MILLIS)
    }

    private suspend fun Context.type(id: Int?, text: String?): AiToolOutput {
        if (id == null) return result(error = "id가 필요해요.")
        if (text == null) return result(error = "text가 필요해요.")
        val tree = capture() ?: return noWindow()
        val node = tree.node(id) ?: return result(error = missing(id), tree = tree)
        if (!node.editable) return result(error = "‘${nameFor(node)}’은(는) 입력칸이 아니에요.", tree = tree)
        ScreenSafety.typeRefusal(node)?.let { return result(error = it, tree = tree, refused = true) }
        if (node.disabled) return result(error = "이 입력칸은 지금 쓸 수 없어요(비활성).", tree = tree)
        // 줄바꿈은 빈칸으로 바꾸고, 정해진 글자 수까지만 넣는다.
        val oneLine = text.replace('\n', ' ').take(MAX_TYPED_CHARS)
        return if (driver.setText(node.id, oneLine)) {
            result(message = "‘${nameFor(node)}’에 입력했어요.", settle = TYPE_SETTLE_MILLIS)
        } else {
            result(error = "입력하지 못했어요.", tree = tree)
        }
    }

    private suspend fun Context.back(): AiToolOutput {
        val tree = capture() ?: return noWindow()
        // 확인 창이 없고 홈 화면이면 뒤로 가는 순간 앱이 닫히므로 막는다.
        if (!tree.dialog && isHomeRoute(route())) {
            return result(error = NOTHING_BEHIND, tree = tree)
        }
        return when (driver.back()) {
            ScreenBackResult.DONE -> result(message = "뒤로 갔어요.", settle = BACK_SETTLE_MILLIS)
            ScreenBackResult.NOTHING -> result(error = NOTHING_BEHIND)
            ScreenBackResult.FAILED -> result(error = "뒤로 가지 못했어요.")
        }
    }

    private suspend fun Context.open(
        ref: String?,
        destinations: (String) -> ScreenDestination?,
    ): AiToolOutput {
        val token = ref?.trim().orEmpty()
        val destination = destinations(token)
            ?: return result(error = "알 수 없는 ref예요: ${ScreenText.forAi(token, 30)}. 도구 결과의 ref나 screen- ref만 열 수 있어요.")
        val host = hosts.current ?: return noWindow()

        // 처음 호출이면 화면이 자리 잡을 때까지 기다린다.
        if (first) driver.capture(minSettleMillis = FIRST_SETTLE_MILLIS)
        var opened = openOnce(host, destination)
        var read: ScreenTree? = null
        var attempts = 1
        while (opened == ScreenOpenResult.BLOCKED) {
            read = driver.capture(minSettleMillis = OPEN_SETTLE_MILLIS)
            // 확인 창이 떴으면 다시 열어도 막히므로 멈춘다.
            if (read == null || read.dialog || attempts >= MAX_OPEN_ATTEMPTS) break
            opened = openOnce(host, destination)
            attempts++
        }

        return when (opened) {
            ScreenOpenResult.OPENED -> result(message = "‘${destination.label}’ 화면을 열었어요.", settle = OPEN_SETTLE_MILLIS)
            ScreenOpenResult.ALREADY_OPEN -> result(message = "‘${destination.label}’ 화면이 이미 열려 있어요.", settle = OPEN_SETTLE_MILLIS)
            ScreenOpenResult.BLOCKED -> result(
                error = if (read != null && read.dialog) {
                    "가는 길의 화면이 확인 창을 띄웠어요(저장하지 않은 내용 등). 그 선택은 사장님이 직접 하셔야 해요."
                } else {
                    "‘${destination.label}’까지 가지 못했어요. 지금 화면을 보고 screen_back으로 한 단계씩 가 보세요."
                },
                tree = read,
                settle = OPEN_SETTLE_MILLIS,
            )
            ScreenOpenResult.FAILED -> result(error = "‘${destination.label}’ 화면을 열지 못했어요.")
        }
    }

    /** 화면을 한 번 열어 본다. 시간 안에 끝나지 않으면 실패로 본다. */
    private suspend fun openOnce(
        host: ScreenHost,
        destination: ScreenDestination,
    ): ScreenOpenResult = withTimeoutOrNull(OPEN_TIMEOUT_MILLIS) {
        driver.withOwnBack {
            host.open(destination.route)
        }
    } ?: ScreenOpenResult.FAILED

    // ------------------------------------------------------------------
    // 스크롤 도우미

    /**
     * [node]가 스크롤 컨테이너의 보이는 영역 위쪽 근처에 오도록 스크롤한다.
     * 컨테이너가 없거나 그쪽으로 더 스크롤할 수 없거나 이미 가까우면 움직이지 않고 false.
     */
    private suspend fun bringNearTop(
        tree: ScreenTree,
        node: ScreenNode,
    ): Boolean {
        val container = tree.scrollContainerOf(node) ?: return false
        val scroll = container.vScroll ?: return false
        val box = container.visible ?: container.bounds
        val headroom = box.top + box.height * TOP_MARGIN_FRACTION
        val delta = node.bounds.top - headroom
        if (abs(delta) < MIN_SCROLL_PX) return false
        if (delta > 0 && !scroll.canScrollDown) return false
        if (delta < 0 && !scroll.canScrollUp) return false
        return driver.scrollBy(container.id, dy = delta)
    }

    /** 목록을 맨 위로: 인덱스로 갈 수 있으면 첫 항목으로, 아니면 스크롤한 만큼 되돌린다. */
    private suspend fun scrollToTop(main: ScreenNode): Boolean {
        val scroll = main.vScroll ?: return false
        return when {
            main.canScrollToIndex -> driver.scrollToIndex(main.id, index = 0)
            else -> driver.scrollBy(main.id, dy = -scroll.value)
        }
    }

    /** 목록을 맨 아래로: 인덱스로 갈 수 있으면 마지막 항목으로, 아니면 남은 만큼 또는 넉넉히 스크롤한다. */
    private suspend fun scrollToBottom(main: ScreenNode): Boolean {
        val scroll = main.vScroll ?: return false
        val itemCount = main.itemCount
        return when {
            main.canScrollToIndex && itemCount != null ->
                driver.scrollToIndex(main.id, index = itemCount - 1)
            !main.canScrollToIndex -> driver.scrollBy(main.id, dy = scroll.max - scroll.value)
            else -> driver.scrollBy(main.id, dy = pageOf(main) * MAX_PAGES)
        }
    }

    private fun pageOf(node: ScreenNode): Float = (node.visible ?: node.bounds).height
        .times(PAGE_FRACTION)
        .coerceAtLeast(MIN_PAGE_PX)

    // ------------------------------------------------------------------
    // 문구

    private fun nameFor(node: ScreenNode): String = ScreenText.forAi(ScreenSnapshot.labelOf(node), 30)
        .ifEmpty { "요소 ${node.id}" }

    private fun missing(id: Int): String =
        "id $id 요소가 지금 화면에 없어요. 아래 screen의 id를 써 주세요."

    companion object {
        // --- 도구 이름
        const val READ = "screen_read"
        const val TAP = "screen_tap"
        const val SCROLL = "screen_scroll"
        const val SCROLL_TO = "screen_scroll_to"
        const val TYPE = "screen_type"
        const val BACK = "screen_back"
        const val OPEN = "open_screen"

        // --- 기다리는 시간과 제한값
        const val FIRST_SETTLE_MILLIS = 450L
        const val SCROLL_SETTLE_MILLIS = 150L
        const val TAP_SETTLE_MILLIS = 400L
        const val BACK_SETTLE_MILLIS = 400L
        const val OPEN_SETTLE_MILLIS = 300L
        const val TYPE_SETTLE_MILLIS = 250L
        /** 막혔을 때 화면 열기를 시도할 최대 횟수. */
        const val MAX_OPEN_ATTEMPTS = 3
        const val OPEN_TIMEOUT_MILLIS = 6_000L
        const val MAX_PAGES = 10
        const val PAGE_FRACTION = 0.8f
        private const val MIN_PAGE_PX = 200f
        private const val MIN_SCROLL_PX = 8f
        const val TOP_MARGIN_FRACTION = 0.04f
        /** 한 번에 넣는 최대 글자 수. 넘는 글은 잘린다. */
        const val MAX_TYPED_CHARS = 100
        private const val NOTHING_BEHIND = "더 뒤로 갈 화면이 없어요(뒤로 가면 앱이 닫혀요)."

        private val HOME_ROUTE: String = AppRoutes.Home.serializer().descriptor.serialName

        val DIRECTIONS = listOf("up", "down", "top", "bottom")

        /** 쿼리와 하위 경로를 뗀 [route]가 홈 화면인가. */
        fun isHomeRoute(route: String?): Boolean =
            route?.substringBefore('?')?.substringBefore('/')?.trim() == HOME_ROUTE

        private fun objectSchema(
            required: List<String> = emptyList(),
            properties: JsonObjectBuilder.() -> Unit,
        ): JsonObject = buildJsonObject {
            put("type", "object")
            put("properties", buildJsonObject(properties))
            if (required.isNotEmpty()) {
                put("required", buildJsonArray {
                    for (name in required) add(JsonPrimitive(name))
                })
            }
        }

        private fun JsonObject.string(key: String): String? =
            (get(key) as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content

        /** 정수로 읽는다. "3"이나 3.0처럼 정수인 값만 받는다. */
        private fun JsonObject.int(key: String): Int? {
            val primitive = get(key) as? JsonPrimitive ?: return null
            if (primitive is JsonNull) return null
            return primitive.content.trim().toIntOrNull()
                ?: primitive.doubleOrNull
                    ?.takeIf { it.isFinite() && it == floor(it) }
                    ?.roundToInt()
        }
    }
}
