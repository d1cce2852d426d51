/*
 * Turns one extracted day into one record per category, choosing each category's amount and which
 * fields need review. split drives the flow: categoriesOf picks the categories, amounts resolves a
 * SplitAmount for each, and every SplitAmount becomes an ExtractedRecord. An amount comes from the
 * category's labelled total, its item sum, or the day total, where the day total may be subtracted
 * or divided by proportional. A confidence flag and an optional note on each amount feed the
 * record's review set and splitNote.
 */
package com.velnerio.feature.inventory.ai

import com.velnerio.core.common.KoreanFormat
import com.velnerio.feature.inventory.model.InventoryCategory
import com.velnerio.feature.inventory.model.InventoryField
import com.velnerio.feature.inventory.model.InventoryRegions
import java.math.BigInteger

object CategorySplit {

    fun categoriesOf(day: ExtractedDay): List<InventoryCategory> {
        val present = InventoryCategory.entries.filter { category ->
            day.items.any { it.category == category } || day.categoryTotals[category] != null
        }
        // With no category in items or totals, DEFAULT is used, so split always returns at least
        // one record.
        return present.ifEmpty { listOf(InventoryCategory.DEFAULT) }
    }

    /**
     * A null value means the amount could not be found; confident false makes split flag AMOUNT
     * for review.
     */
    data class SplitAmount(
        val value: Long?,
        val confident: Boolean,
        val note: String? = null,
    )

    fun amounts(day: ExtractedDay, categories: List<InventoryCategory>): Map<InventoryCategory, SplitAmount> {
        val total = day.totalAmount
        val labelled = day.categoryTotals.filterKeys { it in categories }

        if (categories.size == 1) {
            val only = categories.single()
            val itemSum = itemSum(day, only)
            // The lookup order is labelled total (confident), then day total (confident unless
            // guessed), then item sum (never confident), then null.
            val value = labelled[only]?.let { SplitAmount(it, true) }
                ?: total?.let { SplitAmount(it, !day.amountGuessed) }
                ?: itemSum?.let { SplitAmount(it, false) }
                ?: SplitAmount(null, false)
            return mapOf(only to value)
        }

        /**
         * Each weight is the labelled total if there is one, else the item sum, else null.
         */
        val weights = categories.associateWith { labelled[it] ?: itemSum(day, it) }
        val allWeightsKnown = weights.values.all { it != null }
        val categoryList = categories.joinToString("·") { it.label }
        val mixedNote = total?.let { "같은 날 합계 ${KoreanFormat.won(it)}($categoryList)" }

        if (allWeightsKnown) {
            val values = weights.mapValues { it.value!! }
            val sum = values.values.sum()
            // When every category has its own label, the labels win even if they don't add up to
            // the day total.
            if (labelled.keys.containsAll(categories)) {
                return values.mapValues { (_, v) -> SplitAmount(v, true) }
            }
            if (total == null) {
                return values.mapValues { (category, v) -> SplitAmount(v, category in labelled) }
            }
            if (sum == total) {
                return values.mapValues { (_, v) -> SplitAmount(v, !day.amountGuessed) }
            }
            // Only unlabelled item sums are rescaled: total 10000 with weights 3000 and 1000 gives
            // 7500 and 2500.
            if (labelled.isEmpty() && sum > 0) {
                return proportional(total, values).mapValues { (_, v) ->
                    SplitAmount(v, false, "${mixedNote}을 품목 금액 비율로 나눴어요")
                }
            }
            // Some labels exist but the sum differs from the total, so the values are kept and
            // marked unconfident.
            return values.mapValues { (_, v) ->
                SplitAmount(v, false, "${mixedNote}과 카테고리 금액의 합이 달라요")
            }
        }

        val missing = weights.filterValues { it == null }.keys
        val knownSum = weights.values.filterNotNull().sum()
        /**
         * A single unknown category takes the gap: total 10000 with 6000 known gives it 4000; a
         * zero or negative gap falls through.
         */
        if (missing.size == 1 && total != null && total - knownSum > 0) {
            return weights.mapValues { (category, v) ->
                if (category in missing) {
                    SplitAmount(total - knownSum, false, "${mixedNote}에서 다른 카테고리 금액을 뺐어요")
                } else {
                    SplitAmount(v, category in labelled)
                }
            }
        }
        /**
         * Known values are kept and unknown ones stay null; the note exists only when a day total
         * is known.
         */
        val note = mixedNote?.let { "$it · 품목별 금액이 없어 나누지 못했어요" }
        return weights.mapValues { (category, v) ->
            SplitAmount(v, v != null && category in labelled, note)
        }
    }

    private fun itemSum(day: ExtractedDay, category: InventoryCategory): Long? {
        val inCategory = day.items.filter { it.category == category }
        // One item without an amount makes the whole sum unknown instead of partial.
        if (inCategory.isEmpty() || inCategory.any { it.amount == null }) return null
        return inCategory.sumOf { it.amount!! }
    }

    fun proportional(total: Long, weights: Map<InventoryCategory, Long>): Map<InventoryCategory, Long> {
        val sum = weights.values.sum()
        // A zero or negative weight sum gives every category 0.
        if (sum <= 0L) return weights.mapValues { 0L }

        // BigInteger keeps total times weight from overflowing Long; the division truncates, so
        // weights 1, 1, 1 over 100 give 33 each.
        val exact = weights.mapValues { (_, weight) ->
            BigInteger.valueOf(total).multiply(BigInteger.valueOf(weight))
                .divide(BigInteger.valueOf(sum)).toLong()
        }.toMutableMap()
        // Rounding remainder goes to the first category with the largest weight
        val remainder = total - exact.values.sum()
        if (remainder != 0L) {
            // The weight sum is positive here, so the map is not empty and the non-null assertion
            // holds.
            val largest = weights.maxByOrNull { it.value }!!.key
            exact[largest] = exact.getValue(largest) + remainder
        }
        return exact
    }

    fun split(day: ExtractedDay): List<ExtractedRecord> {
        val categories = categoriesOf(day)
        val amounts = amounts(day, categories)
        val dateNeedsPick = day.date == null || day.dateGuessed
        val itemsMissing = day.items.isEmpty()

        return categories.map { category ->
            val items = day.items.filter { it.category == category }
            val amount = amounts.getValue(category)
            // Flags a category that has a labelled total but no item lines while other categories
            // do have lines.
            val parseError = if (!itemsMissing && items.isEmpty() && day.categoryTotals[category] != null) {
                "품목 줄 없이 ${category.label} 합계 ${KoreanFormat.won(day.categoryTotals.getValue(category))}만 적혀 있어요"
            } else null
            // The items region falls back to the day's shared region when this category has none
            // of its own.
            ExtractedRecord(
                date = day.date,
                totalAmount = amount.value,
                category = category,
                items = items,
                regions = InventoryRegions(
                    date = day.dateRegion,
                    amount = day.amountRegion,
                    items = day.categoryItemsRegions[category] ?: day.itemsRegion,
                ),
                needsReview = buildSet {
                    if (dateNeedsPick) add(InventoryField.DATE)
                    if (amount.value == null || !amount.confident) add(InventoryField.AMOUNT)
                    // Any item without a quantity sends ITEMS to review.
                    if (items.isEmpty() || items.any { it.quantity == null }) add(InventoryField.ITEMS)
                },
                splitNote = listOfNotNull(amount.note, parseError).joinToString(" · ").ifEmpty { null },
            )
        }
    }
}
