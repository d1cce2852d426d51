package com.velnerio.feature.inventory.model

/**
 * 추가 탭의 "되돌리기" 판정 기준.
 * 저장된 레코드와 현재 레코드의 수정 시각·내용이 같고, 현재 레코드가 생성 후 수정된 적이 없으면 true.
 */
object AddUndo {
    /**
     * Only these fields are compared; any other field may differ and the record still counts as
     * unchanged.
     */
    fun unchanged(saved: InventoryRecord, current: InventoryRecord): Boolean =
        current.updatedAt == saved.updatedAt &&
            current.updatedAt == current.createdAt &&
            current.date == saved.date &&
            current.category == saved.category &&
            current.totalAmount == saved.totalAmount &&
            current.itemsText == saved.itemsText &&
            current.memo == saved.memo
}
