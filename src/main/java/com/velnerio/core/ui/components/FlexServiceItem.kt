/*
 * Holds one service entry's key, label and drawable icon resource, with a grey100 tint by default
 * and an optional badge and content description.
 */
package com.velnerio.core.ui.components

import androidx.annotation.DrawableRes
import androidx.compose.ui.graphics.Color
import com.velnerio.core.ui.theme.FlexColors

data class FlexServiceItem(
    val key: String,
    val label: String,
    @DrawableRes val icon3d: Int,
    val tint: Color = FlexColors.grey100,
    val badge: String? = null,
    val contentDescription: String? = null,
)
