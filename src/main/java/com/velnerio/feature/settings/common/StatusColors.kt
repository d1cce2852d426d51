package com.velnerio.feature.settings.common

import androidx.compose.ui.graphics.Color

/**
 * Container, content and dot colours of a status pill.
 */
data class StatusColors private constructor(
    val container: Color,
    val content: Color,
    val dot: Color,
)
