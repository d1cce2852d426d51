package com.velnerio.feature.inventory.assistant

import com.velnerio.feature.inventory.InventoryHomeRoute
import com.velnerio.feature.inventory.InventoryStockRoute
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * 모델이 "다른 화면으로 보여줘"로 가져갈 수 있는 화면의 화이트리스트.
 *
 * 전부 이 탭 **안에서** 닿는 화면이다. 이 목록에 없는 화면은 가리킬 수 있는 도구가 없다.
 */
object InventoryNav {
    const val LIST: String = "inventory.list"
    /**
     * Names are matched exactly in resolve, so renaming one changes what callers must send.
     */
    const val STOCK: String = "stock.list"
    const val RECORD: String = "inventory.record"

    /** 비서가 열 수 있는 화면 이름들. */
    val SCREENS: List<String> = listOf(RECORD, LIST, STOCK)

    /**
     * 화면 이름과 인자를 라우트로 바꾼다. 모르는 화면이면 null.
     * 기록 id 는 [localIdOf] 로 장부 id 로 바꾸고, 못 바꾸면 -1 이다.
     */
    fun resolve(screen: String, args: JsonObject, localIdOf: (String) -> Long?): Any? = when (screen) {
        // A missing id and an id localIdOf cannot map both become -1.
        RECORD -> InventoryHomeRoute(selectRecordId = args.text("id")?.let(localIdOf) ?: -1L)
        // The date range stays raw text here and is not parsed or checked.
        LIST -> InventoryHomeRoute(
            dateFrom = args.text("from"),
            dateTo = args.text("to"),
            query = args.text("q"),
            category = args.text("category"),
        )
        STOCK -> InventoryStockRoute(
            category = args.text("category"),
            query = args.text("q"),
        )
        else -> null
    }

    /**
     * Only JSON strings count; a number such as an id sent as 5 gives null.
     */
    private fun JsonObject.text(key: String): String? =
        (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content?.trim()?.takeIf { it.isNotEmpty() }
}
