/*
 * Enumerates three choices for handling a stored key; no behavior attached.
 */
package com.velnerio.core.ai.internal

internal enum class StoredKeyAction {
    USE,
    WIPE,
    KEEP,
}
