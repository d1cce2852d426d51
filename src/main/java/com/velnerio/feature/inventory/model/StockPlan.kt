package com.velnerio.feature.inventory.model

/** A planned change to the table: rows to write, rows to delete and links. */
data class StockPlan(
    /** Rows to write. */
    val upserts: List<StockItem>,
    /** Rows the table must not keep. */
    val deletes: List<StockItem>,
    val links: List<StockLink>,
)
