package com.velnerio.feature.inventory.ui.scan

// 저장 가능 여부 점검 결과 — 날짜가 잘못된 항목이 있으면 저장할 수 없다.
data class SaveCheck(
    val invalidDates: List<Long>,
    val missing: List<Long>,
) {
    /**
     * Missing entries don't block saving; only invalid dates do.
     */
    val canSave: Boolean get() = invalidDates.isEmpty()
}
