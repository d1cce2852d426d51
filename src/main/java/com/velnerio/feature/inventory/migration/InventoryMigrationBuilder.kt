package com.velnerio.feature.inventory.migration

import com.velnerio.core.server.CountAmount
import com.velnerio.core.server.MediaSpec
import com.velnerio.core.server.MigrationBatch
import com.velnerio.core.server.MigrationIds
import com.velnerio.core.server.MigrationPayload
import com.velnerio.core.server.MigrationPhoto
import com.velnerio.core.server.MigrationStep
import com.velnerio.core.server.PhoneSummary
import com.velnerio.core.server.SummaryStockRow
import com.velnerio.feature.inventory.model.InventoryRecord
import com.velnerio.feature.inventory.model.StockText
import com.velnerio.feature.inventory.server.InventoryWireMapping
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.io.File

/**
 * Transforms a [PhoneInventory] into a [MigrationPayload] — wire JSON for
 * each request plus the deduplicated photo set.
 *
 * The caller supplies two functions:
 *  - [relativePath]: on-disk image path → the path the server addresses, or
 *    null; an image without one is left out of the media spec and the record
 *    references no media.
 *  - [cleanOf]: resolves the clean copy of a stored image file.
 */
object InventoryMigrationBuilder {

    /** Records per inventory batch. */
    const val RECORDS_PER_BATCH = 20

    /**
     * @param phone the phone's full inventory.
     * @param ids deterministic-id factory.
     * @return the photos (the same file referenced by several records is
     *   included once) and the ordered batches: inventory rows in fixed-size
     *   chunks, then one stock batch.
     */
    fun build(
        phone: PhoneInventory,
        ids: MigrationIds,
        relativePath: (String) -> String?,
        cleanOf: (File) -> File?,
    ): MigrationPayload {
        // One photo per distinct image path.
        val photos = LinkedHashMap<String, MigrationPhoto>()
        val mediaIdByImagePath = HashMap<String, String>()
        phone.records.forEach { record ->
            val imagePath = record.imagePath.takeIf { it.isNotBlank() } ?: return@forEach
            // Each image path is looked up once. A path whose relativePath returned null is never
            // stored, so relativePath is called again each time that path repeats.
            if (imagePath in mediaIdByImagePath) return@forEach
            // A null relative path gives no media id, so no photo is added and records with this
            // image send a null photoId.
            val mediaId = relativePath(imagePath)?.let(ids::media)
            if (mediaId != null) {
                mediaIdByImagePath[imagePath] = mediaId
                val file = File(imagePath)
                // Photos are keyed by media id, so two paths that yield the same id keep only the
                // later photo.
                photos[mediaId] = MigrationPhoto(
                    spec = MediaSpec(mediaId, "image", "inventory_scan", contentTypeOf(file)),
                    original = file,
                    clean = cleanOf(file),
                )
            }
        }

        // Sorting by createdAt, then id, keeps batch contents the same on every run whatever order
        // phone.records has. For example, 45 records give inventory batches of 20, 20 and 5. With
        // no records, no inventory batch is produced.
        val inventoryBatches = phone.records
            .sortedWith(compareBy({ it.createdAt }, { it.id }))
            .chunked(RECORDS_PER_BATCH)
            .map { chunk ->
                MigrationBatch(
                    step = MigrationStep.INVENTORY,
                    method = "POST",
                    path = "/inventory",
                    body = buildJsonObject {
                        put("items", buildJsonArray {
                            // The lookup uses the raw imagePath, so a blank or unmapped path sends
                            // a null photoId.
                            chunk.forEach { add(recordJson(it, ids, mediaIdByImagePath[it.imagePath])) }
                        })
                    }.toString(),
                    count = chunk.size,
                )
            }

        // The stock batch is always emitted, even when stock and links are both empty. Its
        // recordCount counts stock rows only, not links.
        val stockBatch = MigrationBatch(
            step = MigrationStep.STOCK,
            method = "PUT",
            path = "/stock",
            body = buildJsonObject {
                put("rows", buildJsonArray {
                    phone.stock.forEach { item ->
                        add(buildJsonObject {
                            put("id", ids.stockRow(item.id))
                            put("localId", item.id)
                            put("category", item.category.name)
                            put("name", item.name)
                            put("nameKey", item.key)
                            put("unit", item.unit)
                            put("quantity", item.quantity)
                            // A missing date is written as an explicit JSON null rather than
                            // leaving the key out.
                            put("lastInDate", item.lastInDate?.toString()?.let(::JsonPrimitive) ?: JsonNull)
                        })
                    }
                })
                put("links", buildJsonArray {
                    phone.links.forEach { link ->
                        add(buildJsonObject {
                            put("recordId", ids.inventory(link.recordId))
                            // A link without a row id is still sent, with an explicit null rowId.
                            put("rowId", link.rowId?.let { JsonPrimitive(ids.stockRow(it)) } ?: JsonNull)
                            put("category", link.line.category.name)
                            put("nameKey", link.line.key)
                            put("unit", link.line.unit)
                            put("quantity", link.quantity)
                        })
                    }
                })
            }.toString(),
            count = phone.stock.size,
        )

        // Batch order is all inventory chunks first, then the single stock batch. The summary
        // photo count equals the number of distinct media ids.
        return MigrationPayload(
            summary = summary(phone, photos.size),
            photos = photos.values.toList(),
            batches = inventoryBatches + stockBatch,
        )
    }

    /**
     * Source-side tallies: record count and amount totals, overall and per
     * category, the photo count and the stock rows.
     */
    fun summary(phone: PhoneInventory, photoCount: Int) = PhoneSummary(
        inventoryRecords = phone.records.size.toLong(),
        inventoryAmount = phone.records.sumOf { it.totalAmount ?: 0L },
        byCategory = phone.records.groupBy { it.category.name }.mapValues { (_, group) ->
            CountAmount(group.size.toLong(), group.sumOf { it.totalAmount ?: 0L })
        },
        photos = photoCount.toLong(),
        stockRows = phone.stock.size.toLong(),
        stock = phone.stock.map {
            SummaryStockRow(it.category.name, it.name, it.unit, it.quantity)
        },
    )

    /**
     * Builds one record's wire object. Absent optional values are sent as explicit nulls.
     */
    private fun recordJson(record: InventoryRecord, ids: MigrationIds, mediaId: String?): JsonObject =
        buildJsonObject {
            put("id", ids.inventory(record.id))
            put("localId", record.id)
            put("date", record.date?.toString()?.let(::JsonPrimitive) ?: JsonNull)
            put("category", record.category.name)
            put("totalAmount", record.totalAmount?.let(::JsonPrimitive) ?: JsonNull)
            put("memo", record.memo)
            put("itemsText", record.itemsText)
            // Derived item lines, each with a deterministic id.
            put("lines", buildJsonArray {
                StockText.lines(record.category, record.itemsText).forEachIndexed { index, line ->
                    add(buildJsonObject {
                        // A line id comes from the record id and the line's position, so
                        // reordering itemsText changes the ids of the moved lines.
                        put("lineId", ids.of("invline:${record.id}:$index"))
                        put("name", line.name)
                        put("qty", line.quantity)
                        put("unit", line.unit)
                    })
                }
            })
            put("photoId", mediaId?.let(::JsonPrimitive) ?: JsonNull)
            put("regions", InventoryWireMapping.regionsToWire(record.regions) ?: JsonNull)
            put("aiModel", record.aiModel?.let(::JsonPrimitive) ?: JsonNull)
            // An AI snapshot longer than 60,000 characters is sent as null.
            val raw = record.rawAiJson?.takeIf { it.length <= 60_000 }
            put("rawAiJson", raw?.let(::JsonPrimitive) ?: JsonNull)
            put("edited", record.edited)
            // needsReview is always sent empty.
            put("needsReview", JsonArray(emptyList()))
            put("createdAt", record.createdAt)
            put("updatedAt", record.updatedAt)
        }

    /** Content type from the file extension, JPEG by default. */
    internal fun contentTypeOf(file: File): String = when (file.extension.lowercase()) {
        "png" -> "image/png"
        "webp" -> "image/webp"
        else -> "image/jpeg"
    }
}
