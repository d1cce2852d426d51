package com.velnerio.feature.inventory.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import java.time.LocalDate

/**
 * Stock-master row, identified by [category] + [nameKey].
 *
 * [nameKey] holds the identity used for lookup. [name] stores the display name.
 */
@Entity(tableName = "stock_items", indices = [Index(value = ["category", "nameKey", "unit"], unique = true)])
data class StockItemEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val category: String,
    /** Lookup key. */
    val nameKey: String,
    /** Display name. */
    val name: String,
    val quantity: Double,
    /** Unit enum name. */
    val unit: String,
    val lastInDate: LocalDate?,
    val updatedAt: Long,
)
