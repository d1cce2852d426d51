package com.velnerio.feature.lesson

import kotlinx.serialization.Serializable

// ─────────────────────────────────────────────────────────────────────────────
// Route objects (type-safe nav)
// ─────────────────────────────────────────────────────────────────────────────

@Serializable
data object LessonsTabRoute
