package com.velnerio.feature.inventory.ui.common

import androidx.compose.ui.graphics.vector.ImageVector

import com.velnerio.core.ui.components.PastelTone

/** 바텀시트에 띄울 액션 하나. */
data class SheetAction(
    val icon: ImageVector,
    val title: String,
    val description: String? = null,
    val tone: PastelTone = PastelTone.Blue,
    val destructive: Boolean = false,
    val enabled: Boolean = true,
    val onClick: () -> Unit,
)
