/*
 * Loads a phone's inventory database and turns it into a migration payload. Reading runs on the IO
 * dispatcher, and one read-only session covers the whole database. Item rows are grouped by record
 * id first, so each record can take its own rows when the records table is read. Stock items and
 * stock links follow, and everything is packed into a PhoneInventory. InventoryMigrationBuilder
 * then receives that bundle with two callbacks: one makes a path relative to scansRoot, and the
 * other finds a separate cleaned scan file.
 */
package com.velnerio.feature.inventory.migration

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import com.velnerio.core.common.NormRect
import com.velnerio.core.common.ScanStorage
import com.velnerio.core.common.appJson
import com.velnerio.core.server.MigrationIds
import com.velnerio.core.server.MigrationPayload
import com.velnerio.core.server.MigrationSource
import com.velnerio.core.server.platform.ReadOnlySqlite
import com.velnerio.feature.inventory.model.InventoryCategory
import com.velnerio.feature.inventory.model.InventoryItem
import com.velnerio.feature.inventory.model.InventoryRecord
import com.velnerio.feature.inventory.model.InventoryRegions
import com.velnerio.feature.inventory.model.ItemsText
import com.velnerio.feature.inventory.model.StockItem
import com.velnerio.feature.inventory.model.StockLineId
import com.velnerio.feature.inventory.model.StockLink
import java.io.File
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 폰의 재고 DB를 [ReadOnlySqlite]로 읽기 전용으로 열어 기록·재고 품목·연결 행을 읽고,
 * [InventoryRecord]/[StockItem]/[StockLink]로 만든 뒤 [InventoryMigrationBuilder]로 이동 payload를 만들어요.
 */
class InventoryMigrationSource(
    private val databaseFile: File,
    private val scansRoot: File,
) : MigrationSource {

    override val kind: String = "inventory"

    /**
     * Returns an empty PhoneInventory when the database path is missing or is not a regular file,
     * so the builder still runs and yields a payload with no phone data.
     */
    override suspend fun read(ids: MigrationIds): MigrationPayload =
        withContext(Dispatchers.IO) {
            val phone = if (databaseFile.isFile) {
                readDatabase(databaseFile)
            } else {
                PhoneInventory(emptyList(), emptyList(), emptyList())
            }
            // The relativePath callback returns null for any path that is not an existing regular
            // file, because relativeTo checks that first.
            InventoryMigrationBuilder.build(
                phone = phone,
                ids = ids,
                relativePath = { path -> relativeTo(File(path), scansRoot) },
                cleanOf = { candidate ->
                    // 원본과 다른 정리본 파일이 실제로 있을 때만 내고, 없으면 null이에요.
                    ScanStorage.cleanFileOf(candidate)
                        .takeIf { it != candidate && it.isFile }
                },
            )
        }

    /**
     * Reads against NEWEST_SCHEMA, and the lambda's PhoneInventory becomes the result; every table
     * other than inventory_records is optional.
     */
    private fun readDatabase(file: File): PhoneInventory =
        ReadOnlySqlite.read(file, "재고 기록", NEWEST_SCHEMA) { db, _ ->
            val recordCols = ReadOnlySqlite.columns(db, "inventory_records")
            // With no inventory_records table, stock items and links are skipped as well, even
            // when their tables exist.
            if (recordCols.isEmpty()) return@read PhoneInventory(emptyList(), emptyList(), emptyList())

            // Maps a record id to its item rows. The query's ORDER BY recordId, position, together
            // with appending in cursor order, keeps each list in position order.
            val itemsByRecord = HashMap<Long, MutableList<InventoryItem>>()
            if (ReadOnlySqlite.columns(db, "inventory_items").isNotEmpty()) {
                db.rawQuery(
                    "SELECT recordId, name, quantity, unit FROM inventory_items ORDER BY recordId, position",
                    null,
                ).use { cursor ->
                    while (cursor.moveToNext()) {
                        // getOrPut creates a record's list on its first row. A NULL quantity stays
                        // null, while a NULL name or unit becomes an empty string.
                        itemsByRecord.getOrPut(cursor.getLong(0)) { mutableListOf() } +=
                            InventoryItem(
                                name = cursor.getString(1).orEmpty(),
                                quantity = cursor.doubleOrNull(2),
                                unit = cursor.getString(3).orEmpty(),
                            )
                    }
                }
            }

            val records = mutableListOf<InventoryRecord>()
            // Column indices below follow the SELECT order built by recordsSql. Indices 14 and 15
            // come from columnOrNull, so they hold whatever it puts in when those columns are
            // absent.
            db.rawQuery(recordsSql(recordCols), null).use { cursor ->
                while (cursor.moveToNext()) {
                    val id = cursor.getLong(0)
                    // A record with no item rows gets an empty list. Item rows whose recordId
                    // matches no record are never used.
                    val rows = itemsByRecord[id].orEmpty()
                    records += InventoryRecord(
                        id = id,
                        date = cursor.getString(1)?.let { text ->
                            runCatching { LocalDate.parse(text) }.getOrNull()
                        },
                        totalAmount = cursor.longOrNull(2),
                        // itemsText 열이 null이면 품목 행으로 만들어요.
                        itemsText = cursor.getString(14) ?: ItemsText.format(rows),
                        items = rows,
                        category = InventoryCategory.fromStored(cursor.getString(15)),
                        memo = cursor.getString(3).orEmpty(),
                        imagePath = cursor.getString(4).orEmpty(),
                        regions = InventoryRegions(
                            date = cursor.getString(5).rectOrNull(),
                            amount = cursor.getString(6).rectOrNull(),
                            items = cursor.getString(7).rectOrNull(),
                        ),
                        aiProvider = cursor.getString(8),
                        aiModel = cursor.getString(9),
                        rawAiJson = cursor.getString(10),
                        edited = cursor.getInt(11) != 0,
                        createdAt = cursor.getLong(12),
                        updatedAt = cursor.getLong(13),
                    )
                }
            }

            // Unlike item quantities, stock quantities are read with plain getDouble, with no null
            // check.
            val stockItems = mutableListOf<StockItem>()
            if (ReadOnlySqlite.columns(db, "stock_items").isNotEmpty()) {
                db.rawQuery(
                    "SELECT id, category, nameKey, name, quantity, unit, lastInDate, updatedAt FROM stock_items",
                    null,
                ).use { cursor ->
                    while (cursor.moveToNext()) {
                        stockItems += StockItem(
                            id = cursor.getLong(0),
                            category = InventoryCategory.fromStored(cursor.getString(1)),
                            key = cursor.getString(2).orEmpty(),
                            name = cursor.getString(3).orEmpty(),
                            quantity = cursor.getDouble(4),
                            unit = cursor.getString(5).orEmpty(),
                            lastInDate = cursor.getString(6)?.let { text ->
                                runCatching { LocalDate.parse(text) }.getOrNull()
                            },
                            updatedAt = cursor.getLong(7),
                        )
                    }
                }
            }

            // Each link ties a record, and an optional row id read as nullable, to a stock line
            // identified by category, name key and unit.
            val links = mutableListOf<StockLink>()
            if (ReadOnlySqlite.columns(db, "stock_links").isNotEmpty()) {
                db.rawQuery(
                    "SELECT recordId, rowId, category, nameKey, unit, quantity FROM stock_links",
                    null,
                ).use { cursor ->
                    while (cursor.moveToNext()) {
                        links += StockLink(
                            recordId = cursor.getLong(0),
                            rowId = cursor.longOrNull(1),
                            line = StockLineId(
                                category = InventoryCategory.fromStored(cursor.getString(2)),
                                key = cursor.getString(3).orEmpty(),
                                unit = cursor.getString(4).orEmpty(),
                            ),
                            quantity = cursor.getDouble(5),
                        )
                    }
                }
            }

            PhoneInventory(records, stockItems, links)
        }

    /**
     * Gives null for a null or blank string, for JSON that fails to decode as NormRect, and for a
     * decoded rect whose isValid is false, so a bad region never fails the read.
     */
    private fun String?.rectOrNull(): NormRect? =
        this?.takeIf { it.isNotBlank() }
            ?.let { stored -> runCatching { appJson.decodeFromString(NormRect.serializer(), stored) }.getOrNull() }
            ?.takeIf { it.isValid }

    /**
     * Checks isNull first, so a SQL NULL becomes Kotlin null and is not read as a number.
     */
    private fun Cursor.longOrNull(index: Int): Long? =
        if (isNull(index)) null else getLong(index)

    private fun Cursor.doubleOrNull(index: Int): Double? =
        if (isNull(index)) null else getDouble(index)

    companion object {
        /** 읽을 수 있는 가장 새 스키마 버전. [ReadOnlySqlite.read]에 넘겨요. */
        const val NEWEST_SCHEMA = 4

        /**
         * `inventory_records` 읽기용 SELECT(열 순서 0=id … 15=category).
         * `itemsText`/`category` 열이 없는 스키마에서는 [ReadOnlySqlite.columnOrNull]로 대신해요.
         */
        internal fun recordsSql(cols: Set<String>): String =
            "SELECT id, date, totalAmount, memo, imagePath, dateRegion, amountRegion, " +
                "itemsRegion, aiProvider, aiModel, rawAiJson, edited, createdAt, updatedAt, " +
                "${ReadOnlySqlite.columnOrNull(cols, "itemsText")}, " +
                "${ReadOnlySqlite.columnOrNull(cols, "category")} FROM inventory_records"

        /**
         * [file]이 실제 파일이 아니면 null, [root] 안에 있으면 `/`로 나눈 루트 상대 경로,
         * 밖에 있으면 `/`로 나눈 전체 경로를 돌려줘요.
         */
        fun relativeTo(file: File, root: File): String? {
            // Directories and missing paths give null.
            if (!file.isFile) return null
            // Canonical paths resolve ".." and links on both sides, so the prefix test compares
            // like with like. If canonicalPath throws, the absolute path is used instead.
            val filePath = canonicalOrAbsolute(file)
            // Trims any trailing separators and then adds exactly one. A root of "/s/scans" or
            // "/s/scans/" both become "/s/scans/", so a file in "/s/scans2/" is not taken as
            // inside the root.
            val rootPath = canonicalOrAbsolute(root).trimEnd(File.separatorChar) + File.separator
            // A file outside the root keeps its whole path, for example "/data/x/a.jpg", so files
            // of one name in different folders get different media ids.
            if (!filePath.startsWith(rootPath)) return filePath.replace(File.separatorChar, '/')
            // For example, root "/s/scans" with file "/s/scans/2/a.jpg" gives "2/a.jpg". On
            // platforms whose separator is not '/', it is rewritten so the result is the same
            // everywhere.
            return filePath.removePrefix(rootPath).replace(File.separatorChar, '/')
        }

        private fun canonicalOrAbsolute(file: File): String =
            runCatching { file.canonicalPath }.getOrDefault(file.absolutePath)
    }
}
