/*
 * Get and clear take the same lock on the pool before touching the map. Retiring a client happens
 * outside that lock, as a coroutine on the given scope.
 */
package com.velnerio.core.ai.internal

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 按 API key（以其指纹为键）缓存 client 并跨调用复用。
 *
 * 按插入顺序最多保留 [MAX_CLIENTS] 个，超出时淘汰最早加入的条目；
 * 被淘汰或清空的 client 延迟 [RETIRE_DELAY_MILLIS] 后再关闭。
 */
internal class ClientPool<T>(
    private val scope: CoroutineScope,
    private val factory: (String) -> T,
    private val closer: (T) -> Unit,
) {
    private val clients = LinkedHashMap<String, T>()

    fun get(apiKey: String): T = synchronized(this) {
        val fingerprint = KeyText.fingerprint(apiKey)
        // The factory runs only on a miss and receives the raw key, while the map stores it under
        // its fingerprint. A hit does not reorder entries, so eviction follows first insertion,
        // not last use.
        clients.getOrPut(fingerprint) { factory(apiKey) }
            .also {
                // With a limit of 2, a third distinct key evicts the earliest entry. The new entry
                // is always last, so it is never the one removed here.
                while (clients.size > MAX_CLIENTS) {
                    val eldest = clients.keys.first()
                    clients.remove(eldest)?.let(::retire)
                }
            }
    }

    // 清空缓存，所有 client 交给 retire 延迟关闭。
    fun clear() {
        synchronized(this) {
            // The values are copied and cleared under the lock, and closing is scheduled after the
            // lock is released.
            clients.values.toList().also { clients.clear() }
        }.forEach(::retire)
    }

    // 延迟 [RETIRE_DELAY_MILLIS] 后关闭 client，关闭时的异常忽略。
    private fun retire(client: T) {
        scope.launch {
            delay(RETIRE_DELAY_MILLIS)
            runCatching { closer(client) }
        }
    }

    private companion object {
        const val MAX_CLIENTS = 2
        const val RETIRE_DELAY_MILLIS = 6 * 60_000L
    }
}
