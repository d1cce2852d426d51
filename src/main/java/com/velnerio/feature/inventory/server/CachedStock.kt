/*
 * Defines the Room entity for locally cached stock rows in the cache_stock table, with at most one
 * row per serverId.
 */
package com.velnerio.feature.inventory.server

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * 재고 행의 로컬 캐시.
 *
 * [serverId] 는 UNIQUE.
 */
@Entity(
    tableName = "cache_stock",
    indices = [Index("serverId", unique = true)],
)
/**
 * A localId of 0 lets Room assign a new key on insert, and quantity is a Double so fractional
 * amounts are kept.
 */
data class CachedStock(
    @PrimaryKey(autoGenerate = true) val localId: Long = 0,
    val serverId: String,
    val category: String,
    val nameKey: String,
    val name: String,
    val quantity: Double,
    val unit: String,
    val lastInDate: String?,
    val updatedAt: Long,
    val version: Long,
    val seq: Long,
)
