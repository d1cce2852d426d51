package com.velnerio.feature.inventory.model

import java.time.LocalDate

/**
 * Result of validating a parsed draft.
 *
 * - [canSave]  : the hard gate. Only an unreadable date blocks it; every other field may
 *   be blank and filled in later.
 * - [missing]  : the fields that are still empty. It never blocks saving.
 */
data class DraftValidation(
    val date: LocalDate?,
    /** True when the date segment was present but couldn't be read (blocks save). */
    val dateInvalid: Boolean,
    val amount: Long?,
    val itemsText: String,
    val items: List<InventoryItem>,
) {
    /**
     * Only an unreadable date blocks saving. A missing date does not, so a null date with
     * dateInvalid false can still be saved.
     */
    val canSave: Boolean get() = !dateInvalid

    val missing: List<InventoryField>
        get() = buildList {
            if (date == null) add(InventoryField.DATE)
            if (amount == null) add(InventoryField.AMOUNT)
            // Checks the raw text, not the parsed items, so ITEMS is flagged whenever the text is
            // blank.
            if (itemsText.isBlank()) add(InventoryField.ITEMS)
        }
}
