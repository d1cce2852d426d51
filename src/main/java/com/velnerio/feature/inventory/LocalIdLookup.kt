/*
 * Wraps the store so it can be passed wherever a plain (String) -> Long? function is expected,
 * null included.
 */
package com.velnerio.feature.inventory

import com.velnerio.feature.inventory.server.ServerInventoryStore

// Функция «id -> локальный id» поверх ServerInventoryStore.localIdOf.
internal class LocalIdLookup(
    private val store: ServerInventoryStore,
) : (String) -> Long? {
    override fun invoke(id: String): Long? = store.localIdOf(id)
}
