/*
 * Maps one row of inventory_items. Each row is a line of an inventory record, with a position
 * within that record, a name, an optional quantity and a unit.
 */
package com.velnerio.feature.inventory.data

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * 明細。`recordId` の記録に属し、記録の削除時に一緒に削除される。
 */
@Entity(
    tableName = "inventory_items",
    foreignKeys = [ForeignKey(
        entity = InventoryRecordEntity::class,
        parentColumns = ["id"],
        childColumns = ["recordId"],
        onDelete = ForeignKey.CASCADE,
    )],
    indices = [Index("recordId"), Index("name")],
)
/**
 * Leaving id at 0 lets Room assign the next autoincrement key on insert.
 */
data class InventoryItemEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val recordId: Long,
    val position: Int,
    val name: String,
    val quantity: Double?,
    val unit: String,
)
