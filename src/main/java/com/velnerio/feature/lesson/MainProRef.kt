package com.velnerio.feature.lesson

import kotlinx.serialization.Serializable

// ─────────────────────────────────────────────────────────────────────────────
// Навігаційні аргументи
// ─────────────────────────────────────────────────────────────────────────────

/**
 * Мінімальне посилання на mainPro для навігації.
 */
@Serializable
data class MainProRef(
    val id: String = "",
    val name: String = "",
)
