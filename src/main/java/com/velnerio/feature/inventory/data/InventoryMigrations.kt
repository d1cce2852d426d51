package com.velnerio.feature.inventory.data

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * Schema migrations for the inventory database, applied via [ALL].
 *
 *  1→2 : added `inventory_records.itemsText` and rebuilt `inventory_items` with
 *        ON DELETE CASCADE on its `recordId` foreign key.
 *  2→3 : added `inventory_records.category`. Default 'OTHER' keeps prior records valid.
 *  3→4 : created the stock tables `stock_items` + `stock_links` (with their indices), then
 *        seeded `stock_items` via [StockSeed] in [migrate3to4] (run against a [MigrationSql]).
 */
object InventoryMigrations {

    /** Temp table used to re-apply the items.recordId FK with ON DELETE CASCADE. */
    internal const val ITEMS_V2_TEMP_TABLE = "inventory_items_v2"

    // --- Migration 1 → 2 (records.itemsText + items FK ON DELETE CASCADE) ----------------

    val SQL_1_2: List<String> = listOf(
        // (a) Add the nullable itemsText column to inventory_records.
        "ALTER TABLE `inventory_records` ADD COLUMN `itemsText` TEXT",
        // (b) Rebuild inventory_items with ON DELETE CASCADE (+ its indices).
        //     SQLite cannot ALTER a table to add/change a foreign key, so the table is
        //     rebuilt via copy→drop→rename.
        "CREATE TABLE IF NOT EXISTS `$ITEMS_V2_TEMP_TABLE` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `recordId` INTEGER NOT NULL, `position` INTEGER NOT NULL, `name` TEXT NOT NULL, `quantity` REAL, `unit` TEXT NOT NULL, FOREIGN KEY(`recordId`) REFERENCES `inventory_records`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )",
        // Copy only the rows whose record still exists.
        "INSERT INTO `$ITEMS_V2_TEMP_TABLE` (`id`, `recordId`, `position`, `name`, `quantity`, `unit`) SELECT `id`, `recordId`, `position`, `name`, `quantity`, `unit` FROM `inventory_items` WHERE `recordId` IN (SELECT `id` FROM `inventory_records`)",
        "DROP TABLE `inventory_items`",
        "ALTER TABLE `$ITEMS_V2_TEMP_TABLE` RENAME TO `inventory_items`",
        // Indices recreated on the rebuilt table.
        "CREATE INDEX IF NOT EXISTS `index_inventory_items_recordId` ON `inventory_items` (`recordId`)",
        "CREATE INDEX IF NOT EXISTS `index_inventory_items_name` ON `inventory_items` (`name`)",
    )

    /**
     * Statements run in list order: the copy must come before the drop, and the rename must follow
     * it. The indices are created only once the rebuilt table has the original name again.
     */
    val MIGRATION_1_2: Migration = object : Migration(1, 2) {
        override fun migrate(db: SupportSQLiteDatabase) {
            SQL_1_2.forEach { db.execSQL(it) }
        }
    }

    // --- Migration 2 → 3 (records.category) ----------------------------------------------

    val SQL_2_3: List<String> = listOf(
        // Single additive column. Default 'OTHER' backfills pre-3 records with a non-null category.
        "ALTER TABLE `inventory_records` ADD COLUMN `category` TEXT NOT NULL DEFAULT 'OTHER'",
    )

    val MIGRATION_2_3: Migration = object : Migration(2, 3) {
        override fun migrate(db: SupportSQLiteDatabase) {
            SQL_2_3.forEach { db.execSQL(it) }
        }
    }

    // --- Migration 3 → 4 (stock tables + seed) --------------------------------------------

    /** DDL run by [migrate3to4] before the seed. */
    val SQL_3_4: List<String> = listOf(
        "CREATE TABLE IF NOT EXISTS `stock_items` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `category` TEXT NOT NULL, `nameKey` TEXT NOT NULL, `name` TEXT NOT NULL, `quantity` REAL NOT NULL, `unit` TEXT NOT NULL, `lastInDate` TEXT, `updatedAt` INTEGER NOT NULL)",
        "CREATE UNIQUE INDEX IF NOT EXISTS `index_stock_items_category_nameKey_unit` ON `stock_items` (`category`, `nameKey`, `unit`)",
        "CREATE TABLE IF NOT EXISTS `stock_links` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `recordId` INTEGER NOT NULL, `rowId` INTEGER, `category` TEXT NOT NULL, `nameKey` TEXT NOT NULL, `unit` TEXT NOT NULL, `quantity` REAL NOT NULL, FOREIGN KEY(`recordId`) REFERENCES `inventory_records`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE , FOREIGN KEY(`rowId`) REFERENCES `stock_items`(`id`) ON UPDATE NO ACTION ON DELETE SET NULL )",
        "CREATE INDEX IF NOT EXISTS `index_stock_links_recordId` ON `stock_links` (`recordId`)",
        "CREATE INDEX IF NOT EXISTS `index_stock_links_rowId` ON `stock_links` (`rowId`)",
    )

    /**
     * The body lives in migrate3to4 so the same steps can run against any MigrationSql. Here that
     * is the Room database wrapped in SupportMigrationSql.
     */
    val MIGRATION_3_4: Migration = object : Migration(3, 4) {
        override fun migrate(db: SupportSQLiteDatabase) {
            migrate3to4(SupportMigrationSql(db))
        }
    }

    /**
     * 3→4 migration body, runnable against any [MigrationSql]: runs [SQL_3_4], then seeds
     * `stock_items` via [StockSeed] using [now] as the timestamp.
     */
    internal fun migrate3to4(sql: MigrationSql, now: Long = System.currentTimeMillis()) {
        // The tables and the unique index must exist before seeding, since StockSeed writes into
        // stock_items.
        SQL_3_4.forEach { sql.exec(it) }
        // The timestamp is read once, when the migration starts, unless the caller passes a fixed
        // now.
        StockSeed.run(sql, now)
    }

    /**
     * This is a getter, so every read builds a new array and callers never share one. Versions
     * chain 1→2→3→4 with no gaps.
     */
    val ALL: Array<Migration>
        get() = arrayOf(MIGRATION_1_2, MIGRATION_2_3, MIGRATION_3_4)
}
