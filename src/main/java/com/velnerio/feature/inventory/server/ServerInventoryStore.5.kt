package com.velnerio.feature.inventory.server

import com.velnerio.feature.inventory.data.InventoryStore
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class ServerInventoryStore(
    private val local: InventoryLocal,
) : InventoryStore {
    private val outboxMutex = Mutex()

    /** Sends pending records group by group and returns how many records are still pending. */
    suspend fun flushOutbox(): Int {
        // Serializes flushes so two callers never send the same group concurrently.
        outboxMutex.withLock {
            val queued = local.recordsInState("pending")
            // Records without an outboxGroup are keyed by serverId; the refusal filter below must
            // use the same key.
            val byGroup = queued.groupBy { it.outboxGroup ?: it.serverId }
            for (group in byGroup.keys) {
                // A Retry ends the whole pass, so later groups stay pending until the next flush.
                when (val result = sendGroup(group)) {
                    SendResult.Sent -> Unit
                    is SendResult.Retry -> break
                    is SendResult.Refused -> {
                        // Mark every record still pending in the refused group as failed.
                        local.transaction {
                            local.recordsInState("pending")
                                .filter { (it.outboxGroup ?: it.serverId) == group }
                                .forEach {
                                    local.updateRecord(
                                        it.copy(syncState = "failed", lastError = result.error.message),
                                    )
                                }
                        }
                    }
                }
            }
            // Counted afresh, so includes groups skipped after a Retry.
            return local.recordsInState("pending").size
        }
    }
}
