package com.velnerio.core.ui.components

import androidx.annotation.DrawableRes

/**
 * Only label is required. count and icon3d default to null.
 */
data class FlexChipOption(
    val label: String,
    // Optional item count.
    val count: Int? = null,
    // Optional 3D icon drawable resource.
    @DrawableRes val icon3d: Int? = null,
)
