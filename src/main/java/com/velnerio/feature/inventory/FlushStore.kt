/*
 * Suspends while the given inventory store flushes its outbox.
 */
package com.velnerio.feature.inventory

import com.velnerio.feature.inventory.server.ServerInventoryStore

internal suspend fun flushStore(store: ServerInventoryStore) {
    store.flushOutbox()
}
