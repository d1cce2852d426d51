/*
 * Wraps a message, tone and optional action label in FlexSnackbarVisuals once at construction, so
 * previews can render a snackbar without any host or queue.
 */
package com.velnerio.core.ui.components

import androidx.compose.material3.SnackbarData
import androidx.compose.material3.SnackbarVisuals

/** Minimal [SnackbarData] for static previews; its actions do nothing. */
private class PreviewSnackbarData(
    message: String,
    tone: BannerTone,
    actionLabel: String? = null,
) : SnackbarData {
    override val visuals: SnackbarVisuals = FlexSnackbarVisuals(message, tone, actionLabel)

    override fun performAction() = Unit

    override fun dismiss() = Unit
}
