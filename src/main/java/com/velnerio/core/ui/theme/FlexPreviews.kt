package com.velnerio.core.ui.theme

/**
 * Multi-preview annotation for components.
 */
annotation class FlexPreviews
