package com.velnerio.feature.inventory.server

import com.velnerio.core.server.serverClientJson
import com.velnerio.feature.inventory.model.InventoryCategory
import com.velnerio.feature.inventory.model.ItemsText
import com.velnerio.feature.inventory.model.StockText
import kotlinx.serialization.json.JsonObject

/** アップロード対象の写真ファイルが実在するか。 */
internal suspend fun isUploadFile(original: java.io.File): Boolean = original.isFile

/** クリーンアップ対象のファイルが実在するか。 */
internal suspend fun isCleanFile(it: java.io.File): Boolean = it.isFile

/** 端末上に写真が実在するか。 */
internal suspend fun isPhotoPresent(path: String): Boolean = java.io.File(path).isFile

/** キャッシュ行 → ドメインモデル(regionsJson の復元・SyncState 写像を含む)。 */
fun CachedRecord.toDomain(): com.velnerio.feature.inventory.model.InventoryRecord {
    // A null itemsText is treated as empty, so itemsRaw and the parsed items always come from the
    // same text.
    val items = itemsText.orEmpty()
    // A regionsJson that is malformed or not a JSON object is passed on as null, so a bad cache
    // value never throws here.
    val regions = InventoryWireMapping.regionsFromWire(
        regionsJson?.let { runCatching { serverClientJson.parseToJsonElement(it) as? JsonObject }.getOrNull() },
    )
    // A date that fails to parse becomes null rather than failing the row. Only "pending" maps to
    // SENDING and only "failed" to FAILED; any other state gives null. Whether the record counts
    // as AI-read depends partly on whether any date, amount or items region was restored.
    return com.velnerio.feature.inventory.model.InventoryRecord(
        id = localId,
        date = date?.let { runCatching { java.time.LocalDate.parse(it) }.getOrNull() },
        amount = totalAmount,
        itemsRaw = items,
        items = ItemsText.parse(items),
        category = InventoryCategory.fromStored(category),
        memo = memo,
        imagePath = localImagePath.orEmpty(),
        regions = regions,
        hasAiRead = if (com.velnerio.core.scan.AiRead.readByAi(
            aiModel, rawAiJson, regions.date != null || regions.amount != null || regions.items != null,
        )) "CLAUDE" else null,
        aiModel = aiModel, rawAiJson = rawAiJson,
        edited = edited, createdAt = createdAt, updatedAt = updatedAt,
        syncState = when (state) { "pending" -> com.velnerio.feature.inventory.model.RecordSyncState.SENDING; "failed" -> com.velnerio.feature.inventory.model.RecordSyncState.FAILED; else -> null },
    )
}

/** キャッシュ行 → ドメイン在庫(lastInDate の復元)。 */
fun CachedStock.toDomain(): com.velnerio.feature.inventory.model.StockItem =
    com.velnerio.feature.inventory.model.StockItem(
        localId = localId, category = InventoryCategory.fromStored(category), nameKey = nameKey,
        name = name, quantity = quantity, unit = unit,
        lastInDate = lastInDate?.let { runCatching { java.time.LocalDate.parse(it) }.getOrNull() },
        updatedAt = updatedAt,
    )

/** サーバー在庫(WireStock)→ ドメイン在庫(localId を付与)。 */
fun WireStock.toDomain(localId: Long): com.velnerio.feature.inventory.model.StockItem =
    com.velnerio.feature.inventory.model.StockItem(
        localId = localId, category = InventoryCategory.fromStored(category),
        nameKey = StockText.key(name), name = name, quantity = quantity, unit = unit,
        lastInDate = lastInDate?.let { runCatching { java.time.LocalDate.parse(it) }.getOrNull() },
        updatedAt = updatedAt,
    )
