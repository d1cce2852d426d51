/*
 * Moves contracts from version 2 to 3 by adding payment_amounts, a non-null text column whose
 * existing rows get an empty string.
 */
package com.velnerio.feature.contract.data

import androidx.room.migration.Migration
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL

internal class ContractDatabase_AutoMigration_2_3_Impl : Migration(2, 3) {
  override fun migrate(connection: SQLiteConnection) {
    connection.execSQL("""
        ALTER TABLE `contracts` ADD COLUMN `payment_amounts` TEXT NOT NULL DEFAULT ''
        """.trimIndent())
  }
}
