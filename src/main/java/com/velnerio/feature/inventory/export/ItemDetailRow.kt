package com.velnerio.feature.inventory.export

import com.velnerio.feature.inventory.model.InventoryCategory
import java.time.LocalDate

/** 一条票据明细（按小票 × 品项展开一行）。 */
data class ItemDetailRow(
    val date: LocalDate?,
    val category: InventoryCategory,
    val name: String,
    /** 该小票中的数量，可为空。 */
    val quantity: Double?,
    /** 单位。 */
    val unit: String,
)
