/*
 * Suspending store of pending OutboxContract items, added, listed, removed by id or cleared.
 */
package com.velnerio.feature.contract.server

/** 계약서 outbox. */
interface ContractOutbox {
    suspend fun put(item: OutboxContract)
    suspend fun all(): List<OutboxContract>
    suspend fun remove(id: String)
    suspend fun clear()
}
