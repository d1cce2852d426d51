/*
 * Pairs a ScanSource with its title, description, vector icon and pastel tone; icon3d is optional
 * and null by default.
 */
package com.velnerio.core.scan

import androidx.compose.ui.graphics.vector.ImageVector
import com.velnerio.core.ui.components.PastelTone

data class ScanSourceOption(
    val source: ScanSource,
    val title: String,
    val description: String,
    val icon: ImageVector,
    val tone: PastelTone,
    val icon3d: Int? = null,
)
