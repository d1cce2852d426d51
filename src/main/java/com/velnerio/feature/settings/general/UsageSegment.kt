package com.velnerio.feature.settings.general

import androidx.compose.ui.graphics.Color

/** Segmento de uso: etiqueta, detalle, bytes y color. */
internal data class UsageSegment(
    val label: String, val detail: String, val bytes: Long, val color: Color,
)
