package com.velnerio.feature.assistant.screen

import kotlin.math.abs
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * 화면 트리를 AI 에게 보낼 요소 목록(json)으로 줄인다.
 *
 * 원시 트리를 그대로 보내지 않고, 라벨이 있거나 입력할 수 있는 요소만 id 와 함께 남긴다.
 */
object ScreenSnapshot {

    /** 한 번에 담을 요소의 상한. 넘으면 지금 보이는 요소부터 살린다. */
    const val MAX_ELEMENTS = 80

    /**
     * 한 요소. AI 에게 넘기는 json 한 항목이다.
     *
     * @param value 필드에 입력된 값. 비밀 필드는 가려짐 문구를 담고, 비었으면 null.
     * @param state 상태 문구(상태 설명·"켜짐"·"선택됨"·"비활성" 등)를 쉼표로 이은 것. 없으면 null.
     * @param off 화면 밖 요소가 어느 쪽에 있는지("above"/"below"). 보이는 요소면 null.
     * @param locked 누를 수 있는 요소가 소유자만 쓸 수 있게 잠겨 있는가.
     */
    data class Element(
        val id: Int,
        val kind: String,
        val label: String,
        val value: String? = null,
        val state: String? = null,
        val off: String? = null,
        val locked: Boolean = false,
    )

    object Kind {
        const val BUTTON = "button"
        const val TOGGLE = "toggle"
        const val FIELD = "field"
        const val TAB = "tab"
        const val HEADING = "heading"
        const val TEXT = "text"
    }

    /** 설명과 텍스트를 라벨로 잇는다. 입력된 값과 같은 글은 빼고, 아무것도 없으면 클릭 라벨을 쓴다. */
    fun labelOf(node: ScreenNode): String {
        // Descriptions come before texts. LinkedHashSet drops duplicates but keeps that first-seen
        // order. Text equal to the field's typed value is removed so the value does not appear
        // twice.
        val parts = (node.descriptions + node.texts)
            .map { ScreenText.clean(it) }
            .filter { it.isNotEmpty() && it != node.editableText?.let(ScreenText::clean) }
            .toCollection(LinkedHashSet())
        // The click label is used only when no description or text survives.
        if (parts.isEmpty()) node.clickLabel?.let { ScreenText.clean(it) }?.takeIf { it.isNotEmpty() }?.let(parts::add)
        return parts.joinToString(" ")
    }

    /**
     * Branch order matters: an editable node is a field even with a toggle or checkable role, and
     * a tab is not reported as a button.
     */
    fun kindOf(node: ScreenNode): String = when {
        node.editable -> Kind.FIELD
        node.toggle != null ||
            node.role == ScreenRole.CHECKBOX ||
            node.role == ScreenRole.SWITCH ||
            node.role == ScreenRole.RADIO_BUTTON -> Kind.TOGGLE
        node.role == ScreenRole.TAB -> Kind.TAB
        node.clickable -> Kind.BUTTON
        node.heading -> Kind.HEADING
        else -> Kind.TEXT
    }

    /**
     * An editable node counts even without a label; it is then labelled "입력칸".
     */
    fun isElement(node: ScreenNode): Boolean =
        node.editable || labelOf(node).isNotEmpty()

    /**
     * 요소를 고른다. 상한을 넘으면 지금 보이는 것을 먼저 살리고,
     * 남는 자리는 화면 밖 요소 중 뷰포트에 가까운 것으로 채운다.
     * 두 번째 값은 담지 못한 요소의 수다.
     */
    fun elements(tree: ScreenTree, max: Int = MAX_ELEMENTS): Pair<List<Element>, Int> {
        val all = tree.nodes.filter(::isElement)
        val picked = if (all.size <= max) {
            all.map { it.id }.toSet()
        } else {
            // Visible elements always win; off-screen ones only fill the leftover slots, nearest
            // to the viewport first. coerceAtLeast(0) keeps take() from getting a negative count
            // when visible elements alone exceed max.
            val (onscreen, offscreen) = all.partition { it.visible != null }
            val fromOffscreen = offscreen
                .sortedBy { distanceToView(tree, it) }
                .take((max - onscreen.size).coerceAtLeast(0))
            // 보이는 요소가 상한을 넘으면 앞 [max]개로 자른다.
            (onscreen.take(max) + fromOffscreen).map { it.id }.toSet()
        }
        val lock = ScreenSafety.windowLock(tree)
        // Filtering `all` by id keeps the original tree order, not the priority order used for
        // picking.
        val items = all
            .filter { it.id in picked }
            .map { element(tree, it, lock) }
        // The count of dropped elements. For example, 100 candidates with max 80 gives 80 items
        // and 20 hidden.
        return items to all.size - items.size
    }

    /** 지금 화면의 json. [screenName] 이 비어 있지 않으면 함께 담는다. */
    fun json(tree: ScreenTree, screenName: String?): JsonObject {
        val (items, hidden) = elements(tree)
        val titleText = titleOf(tree)
        val scroll = ScreenSearch.mainScrollable(tree)?.vScroll
        return buildJsonObject {
            if (!screenName.isNullOrBlank()) put("screen", screenName)
            titleText?.let { put("title", it) }
            put("dialog", tree.dialog)
            if (scroll != null) {
                // 주 스크롤 영역이 위아래로 더 움직일 수 있는지.
                put("can_scroll_up", scroll.canScrollUp)
                put("can_scroll_down", scroll.canScrollDown)
            }
            put("elements", buildJsonArray {
                items.forEach { e ->
                    add(buildJsonObject {
                        put("id", e.id)
                        put("kind", e.kind)
                        put("label", e.label)
                        e.value?.let { put("value", it) }
                        e.state?.let { put("state", it) }
                        e.off?.let { put("off", it) }
                        if (e.locked) put("locked", true)
                    })
                }
            })
            if (hidden > 0) put("more", hidden)
        }
    }

    // ---------- 내부 ----------

    /**
     * 화면 제목. 보이는 머리글 중 화면 위쪽 [TITLE_AREA] 안에 있고 스크롤 컨테이너에 들지 않은 첫 번째를 고른다.
     * 다이얼로그이거나 화면 높이를 모르면 첫 머리글을 쓴다.
     */
    fun titleOf(tree: ScreenTree): String? {
        val heads = tree.nodes
            .filter { it.heading && it.visible != null }
        // Without a known height the top-area test cannot be applied, so the first visible heading
        // is used.
        val title = if (tree.dialog || tree.height <= 0f) {
            heads.firstOrNull()
        } else {
            heads.firstOrNull {
                // With a height of 2000 px, the heading's top must be above 400 px.
                it.bounds.top < tree.height * TITLE_AREA && tree.scrollContainerOf(it) == null
            }
        }
        return title?.let { ScreenText.forAi(labelOf(it)) }?.takeIf { it.isNotEmpty() }
    }

    /** 제목으로 볼 화면 위쪽의 세로 비율. */
    private const val TITLE_AREA = 0.2f

    private fun element(tree: ScreenTree, node: ScreenNode, lock: ScreenSafety.WindowLock): Element {
        val kind = kindOf(node)
        val secret = ScreenSafety.isSecretField(node)
        // Secret fields are checked first, so their typed text is never read into the value.
        val value = if (kind == Kind.FIELD) {
            if (secret) "(가려짐: 비밀번호·키는 읽지 않아요)" else node.editableText?.let { ScreenText.forAi(it) }?.ifEmpty { null }
        } else {
            null
        }
        val label = when {
            // 민감한 요소는 필드가 아니면 라벨을 가린다.
            node.sensitive && kind != Kind.FIELD -> "(가려짐)"
            else -> ScreenText.forAi(labelOf(node)).ifEmpty { if (kind == Kind.FIELD) "입력칸" else "" }
        }
        val state = buildList {
            node.stateDescription?.let { ScreenText.forAi(it, 30) }
                ?.takeIf { it.isNotEmpty() }?.let { add(it) }
            when (node.toggle) {
                ScreenToggle.ON -> add("켜짐")
                ScreenToggle.OFF -> add("꺼짐")
                ScreenToggle.INDETERMINATE -> add("일부")
                null -> Unit
            }
            if (node.selected == true) add("선택됨")
            if (node.disabled) add("비활성")
        }.distinct()
        return Element(
            id = node.id,
            kind = kind,
            label = label,
            value = value,
            state = state.joinToString(", ").ifEmpty { null },
            // 뷰포트 없는 요소만 어느 쪽으로 가야 하는지 적는다. 보이면 굳이 말하지 않는다.
            off = if (node.visible == null) offscreenSide(tree, node) else null,
            locked = (node.clickable || kind == Kind.TOGGLE || kind == Kind.TAB) &&
                ScreenSafety.isOwnerOnly(node, tree, lock),
        )
    }

    private fun offscreenSide(tree: ScreenTree, node: ScreenNode): String {
        // The container's visible part is preferred over its full bounds. Without a container, the
        // whole screen is the view.
        val view = tree.scrollContainerOf(node)?.let { it.visible ?: it.bounds }
            ?: ScreenRect(0f, 0f, tree.width, tree.height)
        // Anything not entirely above the view is reported as "below".
        return if (node.bounds.bottom <= view.top) "above" else "below"
    }

    /** 요소가 현재 뷰포트에서 얼마나 떨어져 있는가(px). 위/아래 바깥이면 가장자리까지, 겹치면 위쪽 가장자리끼리의 거리를 잰다. */
    private fun distanceToView(tree: ScreenTree, node: ScreenNode): Float {
        val view = tree.scrollContainerOf(node)?.let { it.visible ?: it.bounds }
            ?: ScreenRect(0f, 0f, tree.width, tree.height)
        // For a view top of 100 and a node bottom of 40, the distance is 60.
        if (node.bounds.bottom <= view.top) return view.top - node.bounds.bottom
        if (node.bounds.top >= view.bottom) return node.bounds.top - view.bottom
        return abs(node.bounds.top - view.top)
    }
}
