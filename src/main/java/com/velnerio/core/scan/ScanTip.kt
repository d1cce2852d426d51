/*
 * One tip with an icon and title; the description is optional and the tone defaults to
 * PastelTone.Blue.
 */
package com.velnerio.core.scan

import androidx.compose.ui.graphics.vector.ImageVector
import com.velnerio.core.ui.components.PastelTone

data class ScanTip(
    val icon: ImageVector,
    val title: String,
    val description: String? = null,
    val tone: PastelTone = PastelTone.Blue,
)
