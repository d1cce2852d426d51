/*
 * Moves a version 1 contracts table to version 2. It adds needs_check, rebuilds the table through
 * a copy, drop and rename, recreates both indexes, and then runs Migration1To2's post-migrate
 * step. That step clears raw_ai_json and asks for compaction on the next open.
 */
package com.velnerio.feature.contract.data

import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL

internal class ContractDatabase_AutoMigration_1_2_Impl : Migration(1, 2) {
  private val callback: AutoMigrationSpec = ContractDatabase.Migration1To2()

  override fun migrate(connection: SQLiteConnection) {
    connection.execSQL("""
        ALTER TABLE `contracts` ADD COLUMN `needs_check` TEXT NOT NULL DEFAULT ''
        """.trimIndent())
    // The new table declares the full version 2 column set, including needs_check with its
    // empty-string default.
    connection.execSQL("""
        CREATE TABLE IF NOT EXISTS `_new_contracts` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL, `phone` TEXT NOT NULL, `join_routes` TEXT NOT NULL, `join_route_other` TEXT, `payment_methods` TEXT NOT NULL, `notes` TEXT NOT NULL, `amount` INTEGER, `contract_date` TEXT, `image_path` TEXT, `ai_provider` TEXT, `ai_model` TEXT, `raw_ai_json` TEXT, `edited` INTEGER NOT NULL, `created_at` INTEGER NOT NULL, `updated_at` INTEGER NOT NULL, `needs_check` TEXT NOT NULL DEFAULT '')
        """.trimIndent())
    // The column list leaves out needs_check, so every copied row takes the default empty string.
    connection.execSQL("""
        INSERT INTO `_new_contracts` (`id`,`name`,`phone`,`join_routes`,`join_route_other`,`payment_methods`,`notes`,`amount`,`contract_date`,`image_path`,`ai_provider`,`ai_model`,`raw_ai_json`,`edited`,`created_at`,`updated_at`) SELECT `id`,`name`,`phone`,`join_routes`,`join_route_other`,`payment_methods`,`notes`,`amount`,`contract_date`,`image_path`,`ai_provider`,`ai_model`,`raw_ai_json`,`edited`,`created_at`,`updated_at` FROM `contracts`
        """.trimIndent())
    // The old table is dropped only after the copy, so no rows are lost.
    connection.execSQL("""
        DROP TABLE `contracts`
        """.trimIndent())
    connection.execSQL("""
        ALTER TABLE `_new_contracts` RENAME TO `contracts`
        """.trimIndent())
    // The drop removed the old indexes, so they are recreated on the renamed table.
    connection.execSQL("""
        CREATE INDEX IF NOT EXISTS `index_contracts_phone` ON `contracts` (`phone`)
        """.trimIndent())
    connection.execSQL("""
        CREATE INDEX IF NOT EXISTS `index_contracts_contract_date` ON `contracts` (`contract_date`)
        """.trimIndent())
    // This runs last so that the UPDATE acts on the rebuilt table.
    callback.onPostMigrate(connection)
  }
}
