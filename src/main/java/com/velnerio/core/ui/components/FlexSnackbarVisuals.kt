/*
 * Snackbar visuals that carry an optional banner tone alongside the standard Material 3 snackbar
 * fields.
 */
package com.velnerio.core.ui.components

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarVisuals

/**
 * duration is derived from actionLabel: no label gives Short, any label gives Long, unless the
 * caller passes a duration.
 */
class FlexSnackbarVisuals(
    override val message: String,
    val tone: BannerTone? = null,
    override val actionLabel: String? = null,
    override val withDismissAction: Boolean = false,
    override val duration: SnackbarDuration = if (actionLabel == null) SnackbarDuration.Short else SnackbarDuration.Long,
) : SnackbarVisuals
