/*
 * Holds what was read from one document: its records, optional day rows, type, supplier and notes.
 * drafts() and bestMatch() both work over the records list.
 */
package com.velnerio.feature.inventory.ai

import com.velnerio.feature.inventory.model.InventoryCategory
import com.velnerio.feature.inventory.model.RecordDraft
import java.time.LocalDate

data class InventoryExtraction(
    val records: List<ExtractedRecord>,
    val days: List<ExtractedDay> = emptyList(),
    val documentType: String? = null,
    val supplier: String? = null,
    val notes: String? = null,
) {
    /**
     * True only when the type equals this exact lowercase string; a null type gives false.
     */
    val isScreen: Boolean get() = documentType == "screen"

    /**
     * Keeps the order and count of records, and passes the single shared supplier into every
     * draft.
     */
    fun drafts(): List<RecordDraft> = records.map { it.toDraft(supplier) }

    /**
     * 날짜+카테고리가 맞는 행 → 카테고리만 맞는 행 → 날짜만 맞는 행 → 첫 행 순으로 하나를 고른다.
     */
    fun bestMatch(date: LocalDate?, category: InventoryCategory): ExtractedRecord? =
        records.firstOrNull { it.date == date && it.category == category }
            ?: records.firstOrNull { it.category == category }
            ?: records.firstOrNull { it.date == date }
            ?: records.firstOrNull()
}
