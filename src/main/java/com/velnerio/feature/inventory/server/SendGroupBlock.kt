package com.velnerio.feature.inventory.server

import com.velnerio.core.server.ServerResult

/** Apply the server's returned records + stock back into the cache. */
class SendGroupBlock(
    private val result: ServerResult<RecordWriteResponse>,
    private val store: ServerInventoryStore,
) {
    suspend operator fun invoke() {
        // Precondition: result is Ok. Any other ServerResult throws ClassCastException here.
        val response = (result as ServerResult.Ok).value
        for (row in response.records) store.upsertRecord(row)
        for (item in response.stock) store.applyStock(item)
    }
}
