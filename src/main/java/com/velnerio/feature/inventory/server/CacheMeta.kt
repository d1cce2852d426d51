package com.velnerio.feature.inventory.server

import androidx.room.Entity
import androidx.room.PrimaryKey

/** 동기화 상태 키-값. */
@Entity(tableName = "cache_meta")
data class CacheMeta(
    @PrimaryKey val k: String,
    val v: String,
)
