/*
 * Rebuilds stock during a migration: item rows are grouped by record, and each record becomes a
 * StockSource with a resolved date. StockBook.seed turns these sources into stock items and links,
 * which are then inserted through the same MigrationSql. The sql argument is the only state
 * touched, and both SELECTs must run before any INSERT.
 */
package com.velnerio.feature.inventory.data

import com.velnerio.feature.inventory.model.InventoryCategory
import com.velnerio.feature.inventory.model.InventoryItem
import com.velnerio.feature.inventory.model.ItemsText
import com.velnerio.feature.inventory.model.StockBook
import com.velnerio.feature.inventory.model.StockSource
import java.time.LocalDate
import java.time.ZoneId

/**
 * 从现有 inventory_records / inventory_items 重建库存的纯函数部分。
 *
 * 流程：读 inventory_items → 读 inventory_records（必要时拼 ItemsText）→ 算 effectiveDate
 * → 调 [StockBook.seed] → 写 stock_items + stock_links。
 */
internal object StockSeed {

    /**
     * The ORDER BY on recordId and position keeps each record's items in position order, because
     * groupBy preserves the order it first meets them in.
     */
    private const val SELECT_ITEMS =
        "SELECT `recordId`, `name`, `quantity`, `unit` FROM `inventory_items` ORDER BY `recordId`, `position`"

    /**
     * Records reach StockBook.seed ordered by createdAt, and id breaks ties so that the order
     * stays deterministic.
     */
    private const val SELECT_RECORDS =
        "SELECT `id`, `category`, `itemsText`, `date`, `createdAt` FROM `inventory_records` ORDER BY `createdAt`, `id`"

    // createdAt 缺失时以 [now] 兜底，交给 [StockBook.effectiveDate] 算入账日期。
    fun run(sql: MigrationSql, now: Long, zone: ZoneId = ZoneId.systemDefault()): Int {
        // recordId must be non-null, since the cast to Number has no fallback. A NULL name or unit
        // becomes "", while a NULL quantity stays null.
        val itemsByRecord = sql.query(SELECT_ITEMS).groupBy(
            keySelector = { (it[0] as Number).toLong() },
            valueTransform = { row ->
                InventoryItem(
                    name = row[1] as? String ?: "",
                    quantity = (row[2] as? Number)?.toDouble(),
                    unit = row[3] as? String ?: "",
                )
            },
        )

        val records = sql.query(SELECT_RECORDS).map { row ->
            val id = (row[0] as Number).toLong()
            // 老 itemsText 已拼好；若列为 NULL，回退到从 items 重拼。
            val itemsText = (row[2] as? String) ?: ItemsText.format(itemsByRecord[id].orEmpty())
            // A NULL or unparseable date becomes null instead of failing the migration, and
            // effectiveDate then falls back to createdAt.
            val businessDate = (row[3] as? String)?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
            val createdAt = (row[4] as? Number)?.toLong() ?: now
            id to StockSource(
                category = InventoryCategory.fromStored(row[1] as? String),
                itemsText = itemsText,
                date = StockBook.effectiveDate(businessDate, createdAt, zone),
            )
        }

        val (items, links) = StockBook.seed(records, now)

        // lastInDate is written as LocalDate ISO text, or NULL when it is absent.
        items.forEach { item ->
            sql.exec(INSERT_STOCK, arrayOf(
                item.id, item.category.name, item.key, item.name,
                item.quantity, item.unit, item.lastInDate?.toString(), item.updatedAt,
            ))
        }
        links.forEach { link ->
            sql.exec(INSERT_LINK, arrayOf(
                link.recordId, link.rowId, link.line.category.name,
                link.line.key, link.line.unit, link.quantity,
            ))
        }
        // Returns the number of stock_items rows inserted; links are not counted.
        return items.size
    }

    /**
     * The placeholder order must match the arrayOf order used in run.
     */
    const val INSERT_STOCK =
        "INSERT INTO `stock_items` (`id`, `category`, `nameKey`, `name`, `quantity`, `unit`, `lastInDate`, `updatedAt`)" +
            " VALUES (?, ?, ?, ?, ?, ?, ?, ?)"

    const val INSERT_LINK =
        "INSERT INTO `stock_links` (`recordId`, `rowId`, `category`, `nameKey`, `unit`, `quantity`)" +
            " VALUES (?, ?, ?, ?, ?, ?)"
}
