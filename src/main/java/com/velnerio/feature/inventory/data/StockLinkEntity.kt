package com.velnerio.feature.inventory.data

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Links an intake record ([recordId]) to a stock row ([rowId]) together with a snapshot of
 * the row's category, key, unit and quantity.
 */
@Entity(
    tableName = "stock_links",
    foreignKeys = [
        ForeignKey(entity = InventoryRecordEntity::class, parentColumns = ["id"], childColumns = ["recordId"], onDelete = ForeignKey.CASCADE),
        ForeignKey(entity = StockItemEntity::class, parentColumns = ["id"], childColumns = ["rowId"], onDelete = ForeignKey.SET_NULL),
    ],
    indices = [Index("recordId"), Index("rowId")],
)
data class StockLinkEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val recordId: Long,
    val rowId: Long?,
    val category: String,
    val nameKey: String,
    val unit: String,
    val quantity: Double,
)
