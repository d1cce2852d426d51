package com.velnerio.feature.inventory.server

import com.velnerio.core.server.ServerClient
import com.velnerio.core.server.ServerErrorCode
import com.velnerio.core.server.ServerResult
import com.velnerio.core.server.serverClientJson
import com.velnerio.feature.inventory.data.InventoryStore
import com.velnerio.feature.inventory.data.StockSaveResult
import com.velnerio.feature.inventory.model.ItemsText
import com.velnerio.feature.inventory.model.StockItem
import com.velnerio.feature.inventory.model.StockText
import java.util.concurrent.ConcurrentHashMap

class ServerInventoryStore(
    private val server: ServerClient,
    internal val local: InventoryLocal,
    internal val newId: () -> String,
    private val pendingStockIds: ConcurrentHashMap<String, String> = ConcurrentHashMap(),
) : InventoryStore {
    // Creates or patches a stock row on the server and then reconciles the local copy.
    override suspend fun saveStockItem(item: StockItem): StockSaveResult {
        val name = ItemsText.cleanName(item.name)
        if (name.isEmpty()) return StockSaveResult.InvalidName
        // NaN and infinite quantities become 0 and negatives are clamped to 0, so the server never
        // receives a non-finite or negative amount.
        val quantity = if (item.quantity.isFinite()) item.quantity.coerceAtLeast(0.0) else 0.0
        val unit = ItemsText.unitOrDefault(item.unit)
        if (item.id == 0L) {
            // The same request id is reused until the create succeeds or fails for good.
            val pendingKey = "${item.category.name}\u0000${StockText.key(name)}\u0000$unit"
            // The key is built from the category, the key form of the cleaned name and the unit,
            // so a retry of the same new item reuses its id.
            val requestId = pendingStockIds.getOrPut(pendingKey) { newId() }
            val result = server.request<StockWriteResponse>(
                "POST", "/stock",
                body = serverClientJson.encodeToString(
                    StockCreateBody.serializer(),
                    StockCreateBody(requestId, item.category.name, name, unit, quantity),
                ),
            ) { serverClientJson.decodeFromString(StockWriteResponse.serializer(), it) }
            // Only retryable errors keep the id. This must run before orThrowForEdit, which would
            // otherwise skip the cleanup.
            if (result is ServerResult.Ok ||
                (result is ServerResult.Err && !result.error.isRetryable)
            ) pendingStockIds.remove(pendingKey)
            val created = result.orThrowForEdit()
            val mergedVersion = applyStock(created.item)
            val merged = local.stockRow(mergedVersion)?.toDomain()
            // Falls back to the server's row when no local row is found.
            val entity = merged ?: created.item.toDomain(mergedVersion)
            return if (created.merged) StockSaveResult.Merged(entity) else StockSaveResult.Saved(entity)
        }
        // A missing local row returns NotFound without sending a request.
        val current = local.stockRow(item.id) ?: return StockSaveResult.NotFound
        val result = server.request<StockWriteResponse>(
            "PATCH", "/stock/${current.serverId}",
            body = serverClientJson.encodeToString(
                StockPatchBody.serializer(),
                StockPatchBody(current.version, name, item.category.name, unit, quantity),
            ),
        ) { serverClientJson.decodeFromString(StockWriteResponse.serializer(), it) }
        if (result is ServerResult.Err) {
            val error = result.error
            if (error.code == ServerErrorCode.NOT_FOUND) {
                // The server no longer has this row, so the stale local copy is dropped.
                local.deleteStockByServerId(current.serverId)
                return StockSaveResult.NotFound
            }
            if (error.code == ServerErrorCode.CONFLICT && error.reason == "stock_row_exists") {
                val other = error.details?.let {
                    runCatching {
                        serverClientJson.decodeFromJsonElement(StockOtherDetails.serializer(), it).other
                    }.getOrNull()
                }
                // Prefers the local copy of the clashing row, then the server's copy at version 0.
                // If the details are missing or can't be decoded, the submitted item is returned
                // with its cleaned name and unit.
                val duplicate = other?.let { local.stockByServerId(it.id)?.toDomain() ?: it.toDomain(0) }
                    ?: item.copy(name = name, unit = unit)
                return StockSaveResult.Duplicate(duplicate)
            }
        }
        val updated = result.orThrowForEdit()
        val version = applyStock(updated.item)
        return StockSaveResult.Saved(local.stockRow(version)?.toDomain() ?: updated.item.toDomain(version))
    }

}
