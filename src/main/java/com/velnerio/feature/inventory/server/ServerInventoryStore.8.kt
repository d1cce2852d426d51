package com.velnerio.feature.inventory.server

import com.velnerio.core.server.ServerClient
import com.velnerio.core.server.ServerErrorCode
import com.velnerio.core.server.ServerResult
import com.velnerio.core.server.ServerStoreException
import com.velnerio.core.server.serverClientJson
import com.velnerio.feature.inventory.data.InventoryStore
import com.velnerio.feature.inventory.model.AddUndo
import com.velnerio.feature.inventory.model.InventoryRecord
import com.velnerio.feature.inventory.model.UndoOutcome

class ServerInventoryStore(
    private val server: ServerClient,
    private val local: InventoryLocal,
) : InventoryStore {

    // Deletes local inventory records which still match the server copy,
    // undoing them on the server where they were already synced.
    override suspend fun deleteUnchangedRecords(saved: List<InventoryRecord>): UndoOutcome {
        // Each record adds to one counter; any other server error throws, and deletions made
        // before it remain.
        var deleted = 0
        var skipped = 0
        var missing = 0
        for (record in saved) {
            val row = local.record(record.id)
            if (row == null) {
                missing++
                continue
            }
            if (!AddUndo.unchanged(record, row.toDomain())) {
                skipped++
                continue
            }
            // A row that was never synced has nothing on the server to undo, so it is removed
            // locally without a request.
            if (row.state != "synced") {
                local.deleteRecord(row.localId)
                deleted++
                continue
            }
            val body =
                serverClientJson.encodeToString(VersionBody.serializer(), VersionBody(row.version))
            when (
                val result =
                    server.request(
                        "POST",
                        "/inventory/records/${row.serverId}/undo",
                        body = body,
                    ) { serverClientJson.decodeFromString(RecordWriteResponse.serializer(), it) }
            ) {
                is ServerResult.Ok -> {
                    // Deleting the row and applying the returned stock levels in one transaction
                    // keeps local stock from diverging from the server if either step fails.
                    local.transaction {
                        local.deleteRecord(row.localId)
                        result.value.stock.forEach { applyStock(it) }
                    }
                    deleted++
                }
                is ServerResult.Err ->
                    when {
                        // The server no longer has this record, so the local copy is dropped and
                        // counted as missing.
                        result.error.code == ServerErrorCode.NOT_FOUND -> {
                            local.deleteRecord(row.localId)
                            missing++
                        }
                        // A bad_status refusal keeps the local row.
                        result.error.reason == "bad_status" -> skipped++
                        else -> throw ServerStoreException(result.error)
                    }
            }
        }
        return UndoOutcome(deleted, skipped, missing)
    }

}
