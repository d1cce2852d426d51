/*
 * Declares the Room database over four entity tables at schema version 4. It hands out one
 * process-wide instance, built lazily on first use, and upgrades from older versions go through
 * InventoryMigrations.ALL.
 */
package com.velnerio.feature.inventory.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters

/** 재고 기록 DB. 마이그레이션은 [InventoryMigrations]로 관리한다. */
@Database(
    entities = [
        InventoryRecordEntity::class,
        InventoryItemEntity::class,
        StockItemEntity::class,
        StockLinkEntity::class,
    ],
    version = 4,
    exportSchema = true,
)
@TypeConverters(InventoryConverters::class)
abstract class InventoryDatabase : RoomDatabase() {
    abstract fun inventoryDao(): InventoryDao

    companion object {
        const val FILE_NAME = "inventory.db"

        @Volatile
        private var instance: InventoryDatabase? = null

        /**
         * The volatile read skips the lock once the instance exists. The second check inside
         * synchronized keeps two threads from each building a database. The applicationContext is
         * used so that no Activity is held.
         */
        fun get(context: Context): InventoryDatabase = instance ?: synchronized(this) {
            instance ?: Room.databaseBuilder(
                context.applicationContext,
                InventoryDatabase::class.java,
                FILE_NAME,
            )
                .addMigrations(*InventoryMigrations.ALL)
                .build().also { instance = it }
        }
    }
}
