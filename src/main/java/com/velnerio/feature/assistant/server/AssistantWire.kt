/*
 * Shared JSON settings for assistant wire payloads.
 */
package com.velnerio.feature.assistant.server

import kotlinx.serialization.json.Json

internal val assistantJson = Json {
    ignoreUnknownKeys = true
    explicitNulls = false
    encodeDefaults = true
    // A null for a non-nullable field, such as status, yields that field's default.
    coerceInputValues = true
}
