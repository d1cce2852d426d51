package com.velnerio.feature.migration

import com.velnerio.core.server.MigrationStep
import com.velnerio.core.server.ServerError
import com.velnerio.core.server.ServerErrorCode
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull

/**
 * 서버 400 오류의 `details` 에 실린 `{index, field?}` 를 한국어 항목 위치로 풀어 준다.
 * `details` 가 실린 400 만 대상, 나머지는 손대지 않는다.
 */
object MigrationErrors {

    /** 서버 필드 이름 → 화면에 보일 칸 이름. */
    private val FIELD_LABELS = mapOf(
        "name" to "이름",
        "phone" to "전화번호",
        "date" to "날짜",
        "amount" to "금액",
        "paymentMethod" to "결제 방법",
        "method" to "결제 방법",
        "category" to "분류",
        "quantity" to "수량",
        "qty" to "수량",
        "unit" to "단위",
        "items" to "품목",
        "itemsText" to "품목",
        "memo" to "메모",
        "notes" to "메모",
        "photoId" to "사진",
    )

    /** 항목 위치를 풀 수 있으면 메시지 뒤에 덧붙이고, 아니면 [error] 를 그대로 돌려준다. */
    fun withItem(error: ServerError, step: MigrationStep, offset: Int): ServerError {
        // A missing or non-integer index returns the error unchanged, so errors that are not
        // item-level 400s keep their server message.
        val place = itemPlace(error, step, offset) ?: return error
        return error.copy(message = "${error.message.trim()} ($place)")
    }

    /**
     * `"<단계> N번째 항목"` (필드가 있으면 `", <칸> 칸"` 까지) — [offset] 은 배치 안 index 앞에 있던 항목 수.
     * 풀 수 없는 오류면 null.
     */
    fun itemPlace(error: ServerError, step: MigrationStep, offset: Int): String? {
        if (error.code != ServerErrorCode.BAD_REQUEST) return null
        val details = error.details ?: return null
        val index = (details["index"] as? JsonPrimitive)?.intOrNull ?: return null
        // A blank field counts as absent, so the text names only the item.
        val field = (details["field"] as? JsonPrimitive)?.contentOrNull?.takeIf { it.isNotBlank() }
        // index is zero-based within this batch; offset counts earlier items. For example, offset
        // 20 and index 2 give "23번째 항목".
        val place = "${step.label} ${offset + index + 1}번째 항목"
        if (field == null) return place
        // Unknown server field names are shown as-is rather than dropped.
        return "$place, ${FIELD_LABELS[field] ?: field} 칸"
    }

    /** item 단위 검증에 걸린 400(`details.index` 가 정수) 인가. */
    fun isBadItem(error: ServerError): Boolean =
        error.code == ServerErrorCode.BAD_REQUEST && (error.details?.get("index") as? JsonPrimitive)?.intOrNull != null
}
