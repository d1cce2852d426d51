package com.velnerio.feature.inventory.ai

import com.velnerio.feature.inventory.model.InventoryCategory
import com.velnerio.feature.inventory.model.InventoryField
import com.velnerio.feature.inventory.model.InventoryItem
import com.velnerio.feature.inventory.model.InventoryRegions
import com.velnerio.feature.inventory.model.ItemsText
import com.velnerio.feature.inventory.model.RecordDraft
import java.time.LocalDate

/**
 * 읽어낸 전표 1건. [regions](근거 영역)·[needsReview](의심 필드)를 함께 담는다.
 */
data class ExtractedRecord(
    val date: LocalDate?,
    val totalAmount: Long?,
    val category: InventoryCategory,
    val items: List<ExtractedItem>,
    val regions: InventoryRegions,
    val needsReview: Set<InventoryField>,
    /** 분할 관련 메모 — draft 메모에 합쳐진다. */
    val splitNote: String? = null,
) {
    /** 품목 목록을 [ItemsText] 형식의 텍스트로 결합. 수량이 없으면 단위는 비운다. */
    val itemsText: String get() = ItemsText.format(items.map { InventoryItem(it.name, it.quantity, if (it.quantity == null) "" else ItemsText.unitOrDefault(it.unit)) })

    /** 이 결과로 바로 채워진 draft. [supplier](거래처)는 메모에 합쳐서 남긴다. */
    fun toDraft(supplier: String? = null): RecordDraft =
        RecordDraft.fromValues(
            date,
            totalAmount,
            itemsText,
            listOfNotNull(supplier?.let { "거래처: $it" }, splitNote).joinToString(" · "),
            regions,
            needsReview,
            category,
        )
}
