/*
 * Draft editing runs through reduce, which turns each DraftEvent into a new RecordDraft copy, and
 * validate and values read that draft back into parsed fields. Editing the date, amount or items
 * also drops that field from needsReview. Memo, region and category edits leave needsReview
 * unchanged. values calls validate, so both follow the same parsing rules.
 */
package com.velnerio.feature.inventory.model

fun RecordDraft.reduce(event: DraftEvent) = when (event) {
    is DraftEvent.DateDigits -> copy(
        dateDigits = DraftText.sanitizeDateDigits(event.value),
        needsReview = needsReview - InventoryField.DATE,
    )
    is DraftEvent.DatePicked -> copy(
        dateDigits = event.date?.let(DraftText::dateToDigits).orEmpty(),
        needsReview = needsReview - InventoryField.DATE,
    )
    is DraftEvent.AmountDigits -> copy(
        amountDigits = DraftText.sanitizeAmountDigits(event.value),
        needsReview = needsReview - InventoryField.AMOUNT,
    )
    is DraftEvent.Items -> copy(
        itemsText = DraftText.sanitizeItemsText(event.value, itemsText),
        needsReview = needsReview - InventoryField.ITEMS,
    )
    is DraftEvent.Memo -> copy(memo = event.value.take(500))
    is DraftEvent.Region -> copy(
        regions = regions.with(event.field, event.rect.normalized()),
    )
    is DraftEvent.MarkChecked -> copy(needsReview = needsReview - event.field)
    // ConfirmAll clears every review mark at once, whichever fields were edited.
    DraftEvent.ConfirmAll -> copy(needsReview = emptySet())
    is DraftEvent.Category -> copy(category = event.category)
}

fun RecordDraft.validate(): DraftValidation {
    // dateInvalid is set only when digits exist but fail to parse, so an empty date counts as
    // missing, not invalid.
    val date = DraftText.parseDateDigits(dateDigits)
    val items = itemsText.takeIf { it.isNotBlank() }.orEmpty()
    return DraftValidation(
        date = date,
        dateInvalid = dateDigits.isNotEmpty() && date == null,
        // toLongOrNull: Long 범위를 넘는 자릿수는 예외 대신 null이 된다.
        amount = amountDigits.takeIf { it.isNotEmpty() }?.toLongOrNull(),
        itemsText = items,
        items = ItemsText.parse(items),
    )
}

/**
 * The invalid flag and the parsed item list are dropped here.
 */
fun RecordDraft.values(): DraftValues {
    val v = validate()
    return DraftValues(
        date = v.date,
        amount = v.amount,
        itemsText = v.itemsText,
        category = category,
    )
}
