package com.velnerio.core.ui.theme

/**
 * Multi-preview annotation for full screens.
 */
annotation class FlexScreenPreviews
