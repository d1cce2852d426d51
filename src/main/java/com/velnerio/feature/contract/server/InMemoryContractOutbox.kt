/*
 * Keeps outbox contracts in memory, keyed by wire id, and locks the map in every call so
 * concurrent callers see consistent contents.
 */
package com.velnerio.feature.contract.server

/**
 * In-memory очередь без файловой системы. Сохраняет порядок вставки (LinkedHashMap).
 */
class InMemoryContractOutbox : ContractOutbox {
    private val items = LinkedHashMap<String, OutboxContract>()

    /**
     * Returns a copy, so later puts or removes don't change the returned list.
     */
    override suspend fun all(): List<OutboxContract> = synchronized(items) { items.values.toList() }
    /**
     * Putting an id that already exists replaces its value but keeps its original position in the
     * order.
     */
    override suspend fun put(item: OutboxContract): Unit = synchronized(items) { items[item.wire.id] = item }
    override suspend fun remove(id: String): Unit = synchronized(items) { items.remove(id) }
    override suspend fun clear(): Unit = synchronized(items) { items.clear() }
}
