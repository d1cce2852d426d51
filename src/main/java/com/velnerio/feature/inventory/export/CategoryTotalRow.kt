/*
 * Export summary row for one category: record count, summed priced amounts, unpriced record count,
 * and item count.
 */
package com.velnerio.feature.inventory.export

import com.velnerio.feature.inventory.model.InventoryCategory

data class CategoryTotalRow(
    val category: InventoryCategory,
    val recordCount: Int,
    /** 该品类有价格的票据金额合计。 */
    val totalAmount: Long,
    /** 总价缺失、未计入 [totalAmount] 的票据数。 */
    val missingAmountCount: Int,
    /** 该品类涉及的单品项数。 */
    val itemCount: Int,
)
