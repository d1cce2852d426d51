package com.velnerio.core.server

/**
 * A migratable media binary.
 */
public data class MediaSpec(
    val id: String,
    val kind: String,
    val purpose: String,
    val contentType: String,
    val width: Int? = null,
    val height: Int? = null,
    val durationMs: Long? = null,
    val headers: Map<String, String> = emptyMap(),
)
