/*
 * Room database for the single contracts table at schema version 3, shared through one
 * process-wide instance. An upgrade from version 1 runs the 1-to-2 auto-migration. That
 * migration's spec clears stored AI answers and sets compactOnNextOpen. The open callback then
 * sees the flag, clears it and runs VACUUM once to reclaim the freed space. The flag lives only in
 * memory, so if the process dies before the next open, the compaction is skipped.
 */
package com.velnerio.feature.contract.data

import android.content.Context
import androidx.room.AutoMigration
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.AutoMigrationSpec
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.jvm.Volatile

@Database(
    entities = [ContractEntity::class],
    version = 3,
    autoMigrations = [
        AutoMigration(from = 1, to = 2, spec = ContractDatabase.Migration1To2::class),
        AutoMigration(from = 2, to = 3),
    ],
    exportSchema = true,
)
abstract class ContractDatabase : RoomDatabase() {
    abstract fun contractDao(): ContractDao

    class Migration1To2 : AutoMigrationSpec {
        override fun onPostMigrate(connection: SQLiteConnection) {
            connection.execSQL(CLEAR_V1_AI_ANSWERS_SQL)
            // The callback only reads this flag in onOpen, so the vacuum happens the next time the
            // database opens.
            compactOnNextOpen = true
        }
    }

    companion object {
        const val CLEAR_V1_AI_ANSWERS_SQL =
            "UPDATE `contracts` SET `raw_ai_json` = NULL WHERE `raw_ai_json` IS NOT NULL"

        @Volatile
        private var instance: ContractDatabase? = null

        // Set by the 1->2 migration so the freed space is reclaimed on the next open.
        @Volatile
        internal var compactOnNextOpen = false

        private val compactAfterMigration = object : RoomDatabase.Callback() {
            override fun onOpen(connection: SQLiteConnection) {
                if (!compactOnNextOpen) return
                // The flag is cleared before VACUUM, so a failed vacuum is not retried on every
                // later open.
                compactOnNextOpen = false
                // runCatching swallows a VACUUM failure so that it does not fail the open.
                runCatching { connection.execSQL("VACUUM") }
            }
        }

        fun get(context: Context): ContractDatabase =
            instance ?: synchronized(this) {
                instance ?: Room.databaseBuilder(
                    context.applicationContext,
                    ContractDatabase::class.java,
                    FILE_NAME,
                ).addCallback(compactAfterMigration).build().also { instance = it }
            }

        const val FILE_NAME = "contracts.db"
    }
}
