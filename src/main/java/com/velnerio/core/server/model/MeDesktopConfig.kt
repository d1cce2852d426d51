package com.velnerio.core.server.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Subset of the desktop config body:
 *
 *  - `desktop.menus` — the configured action-key array.
 *
 * Decoded leniently: unknown fields are ignored.
 */
@Serializable
data class MeDesktopConfig(
    @SerialName("desktop")
    val desktop: Desktop? = null,
) {
    /**
     * A present `desktop` object without `menus` yields an empty list, unlike a missing `desktop`,
     * which yields null.
     */
    @Serializable
    data class Desktop(
        @SerialName("menus")
        val menus: List<String> = emptyList(),
    )

    companion object {
        /**
         * coerceInputValues turns an explicit null `menus` into the empty default instead of
         * failing the decode, so menusOf returns an empty list for it.
         */
        private val json = Json { ignoreUnknownKeys = true; isLenient = true; coerceInputValues = true }

        /**
         * Parse [configBody] and return the `desktop.menus` array, or `null` when the
         * body cannot be decoded or the `desktop` section is missing.
         */
        fun menusOf(configBody: String): List<String>? =
            runCatching { json.decodeFromString(serializer(), configBody) }
                .getOrNull()
                ?.desktop
                ?.menus
    }
}
