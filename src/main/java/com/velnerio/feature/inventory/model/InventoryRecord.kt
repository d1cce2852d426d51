package com.velnerio.feature.inventory.model

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/**
 * 재고 기록.
 */
data class InventoryRecord(
    val id: Long = 0,
    /** 거래일 (null이면 아직 미입력). */
    val date: LocalDate?,
    /** 총액. null 가능. */
    val totalAmount: Long?,
    /** 품목들의 자유 텍스트. */
    val itemsText: String,
    /** 구조화된 품목 목록. 기본값은 [itemsText]를 [ItemsText.parse]한 결과. */
    val items: List<InventoryItem> = ItemsText.parse(itemsText),
    val category: InventoryCategory = InventoryCategory.DEFAULT,
    val memo: String = "",
    val imagePath: String,
    val regions: InventoryRegions = InventoryRegions(),
    val aiProvider: String? = null,
    val aiModel: String? = null,
    val rawAiJson: String? = null,
    val edited: Boolean = false,
    val createdAt: Long,
    val updatedAt: Long,
    val syncState: RecordSyncState? = null,
) {
    /** 엔트리 날짜(미입력이면 [createdAt]의 `LocalDate` 폴백). */
    fun effectiveDate(zone: ZoneId = ZoneId.systemDefault()): LocalDate =
        date ?: Instant.ofEpochMilli(createdAt).atZone(zone).toLocalDate()

    /** 이름이 비어 있지 않은 품목만 세는 개수. */
    val itemCount: Int
        get() = items.count { it.name.isNotBlank() }
}
