package com.velnerio.feature.inventory.server

import com.velnerio.core.server.ServerClient
import com.velnerio.core.server.ServerErrorCode
import com.velnerio.core.server.ServerResult
import com.velnerio.core.server.serverClientJson
import com.velnerio.feature.inventory.data.InventoryStore
import com.velnerio.feature.inventory.model.InventoryRecord
import kotlin.reflect.typeOf
import kotlinx.serialization.json.JsonObject

// Inventory store backed by the server; local rows are kept in step with it.
class ServerInventoryStore internal constructor(
    private val server: ServerClient,
    private val local: InventoryLocal,
    private val newId: () -> String,
) : InventoryStore {

    private suspend fun edit(record: InventoryRecord): Long {
        // Editing a record with no local row throws, while delete of such a record just returns.
        val row = local.record(record.id) ?: throw gone()
        // Synced rows are patched on the server first; local stock changes only from the server's
        // reply.
        if (row.state == "synced") {
            val body = InventoryWireMapping.patchBody(
                version = row.version,
                date = record.date?.toString(),
                category = record.category.name,
                totalAmount = record.totalAmount,
                memo = record.memo,
                itemsText = record.itemsText,
                linesWire = InventoryWireMapping.linesOf(
                    record.category,
                    record.itemsText,
                    newId,
                ),
                edited = record.edited,
            )
            server
                .request<RecordWriteResponse>(
                    "PATCH",
                    "/inventory/records/${row.serverId}",
                    body = serverClientJson.encodeToString(JsonObject.serializer(), body),
                ) { serverClientJson.decodeFromString(RecordWriteResponse.serializer(), it) }
                .orThrowForEdit()
                .let { written -> local.transaction { written.stock.forEach { applyStock(it) } } }
        } else {
            // Not yet uploaded: fold the edit into the pending row, keeping its ids, group and
            // outbox time, then flush the outbox.
            val replacement = pendingRow(
                record,
                row.photoId,
                row.localImagePath,
                row.outboxGroup ?: newId(),
                row.outboxAt,
            ).copy(
                localId = row.localId,
                serverId = row.serverId,
                createdAt = row.createdAt,
                scanId = row.scanId,
            )
            local.updateRecord(replacement)
            flushOutbox()
        }
        // The local id stays the same in both branches because the replacement copies it.
        return row.localId
    }

    override suspend fun delete(record: InventoryRecord) {
        // Unlike edit, deleting an unknown record is a silent no-op.
        val row = local.record(record.id) ?: return
        if (row.state == "synced") {
            val result = server.request<RecordWriteResponse>(
                "DELETE",
                "/inventory/records/${row.serverId}",
                query = mapOf("version" to row.version.toString()),
            ) { text ->
                // An empty reply carries no stock changes.
                if (text.isBlank()) {
                    RecordWriteResponse()
                } else if (typeOf<RecordWriteResponse>() == typeOf<Unit>()) {
                    Unit as RecordWriteResponse
                } else {
                    serverClientJson.decodeFromString(RecordWriteResponse.serializer(), text)
                }
            }

            when {
                // A missing server record counts as already deleted, so only the local row is
                // removed and no stock changes apply.
                result is ServerResult.Err &&
                    result.error.code == ServerErrorCode.NOT_FOUND ->
                    local.deleteRecord(row.localId)
                else -> result.orThrowForEdit().let { changes ->
                    local.transaction {
                        // Row removal and stock updates share one transaction, so neither is kept
                        // without the other.
                        local.deleteRecord(row.localId)
                        changes.stock.forEach { applyStock(it) }
                    }
                }
            }
        } else {
                // Rows never synced exist only locally, so no server call is made and the scan
                // file is discarded too.
                local.deleteRecord(row.localId)
            discardScan(row.localImagePath)
        }
    }

}
