package com.velnerio.feature.inventory.server

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

/**
 * 재고 업무가 자기 기록·재고를 보관하는 로컬 DB. 서버로 보낼 전송 큐인 동시에
 * 폰에 보여줄 데이터다.
 */
@Database(entities = [CachedRecord::class, CachedStock::class, CacheMeta::class], version = 1)
abstract class InventoryCacheDatabase : RoomDatabase() {
    abstract fun dao(): InventoryCacheDao

    companion object {
        /**
         * A schema change rebuilds this file from scratch, so unsent queued records in it are lost
         * as well.
         */
        const val FILE_NAME = "inventory_cache.db"

        /** 스키마가 바뀌면 기존 DB를 버리고 새로 만든다. */
        fun create(context: Context): InventoryCacheDatabase =
            Room.databaseBuilder(context.applicationContext, InventoryCacheDatabase::class.java, FILE_NAME)
                .fallbackToDestructiveMigration(true)
                .build()
    }
}
