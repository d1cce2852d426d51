package com.velnerio.feature.grip.ui

import androidx.compose.ui.graphics.vector.ImageVector
import com.velnerio.feature.grip.domain.ThicknessPreference

/** Art for an option row — either a thickness preview or a scaled vector icon. */
sealed interface GripOptionArt {
    /**
     * Scale defaults to 1f.
     */
    data class Vector(val icon: ImageVector, val scale: Float = 1f) : GripOptionArt

    /**
     * Shows a thickness preview instead of an icon.
     */
    data class Thickness(val kind: ThicknessPreference) : GripOptionArt
}
