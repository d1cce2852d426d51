package com.velnerio.feature.inventory.model

import java.time.LocalDate
import kotlinx.serialization.Serializable

/**
 * 한 건을 손보는 도중의 값.
 *
 * - dateDigits / amountDigits: 숫자만 담은 문자열.
 * - itemsText: 원문. 파싱은 [ItemsText.parse]가 맡는다.
 * - regions: 필드별 영역(정규화된 사각형).
 * - needsReview: 아직 확인이 필요한 필드. 사람이 손대거나 확인하면 그
 *   필드가 빠진다.
 * - category: 분류.
 */
@Serializable
data class RecordDraft(
    val dateDigits: String = "",
    val amountDigits: String = "",
    val itemsText: String = "",
    val memo: String = "",
    val regions: InventoryRegions = InventoryRegions(),
    val needsReview: Set<InventoryField> = emptySet(),
    val category: InventoryCategory = InventoryCategory.DEFAULT,
) {
    companion object {
        /**
         * A draft opened from a saved record starts with an empty needsReview set. A null date, or
         * a null or negative totalAmount, leaves that field's digits empty, so validate later
         * reports it as absent rather than invalid.
         */
        fun fromRecord(record: InventoryRecord) = fromValues(
            record.date,
            record.totalAmount,
            record.itemsText,
            record.memo,
            record.regions,
            category = record.category,
        )

        /**
         * 날짜·금액 값으로 초안을 만든다. 날짜가 없거나 금액이 없거나
         * 음수이면 해당 칸은 빈 문자열이 된다.
         */
        fun fromValues(
            date: LocalDate?,
            amount: Long?,
            itemsText: String,
            memo: String,
            regions: InventoryRegions,
            needsReview: Set<InventoryField> = emptySet(),
            category: InventoryCategory = InventoryCategory.DEFAULT,
        ) = RecordDraft(
            dateDigits = date?.let(DraftText::dateToDigits).orEmpty(),
            amountDigits = amount?.takeIf { it >= 0 }?.toString().orEmpty(),
            itemsText = itemsText,
            memo = memo,
            regions = regions,
            needsReview = needsReview,
            category = category,
        )
    }
}
