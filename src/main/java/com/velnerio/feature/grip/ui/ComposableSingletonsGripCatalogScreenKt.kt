/*
 * Holds one parameterless composable lambda that draws FlexImages.flatPrice through Icon3D at 56
 * dp.
 */
package com.velnerio.feature.grip.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.velnerio.core.ui.components.FlexImages
import com.velnerio.core.ui.components.Icon3D

internal val priceIcon: @Composable (() -> Unit) = 
        @Composable {
            Icon3D(
                image = FlexImages.flatPrice,
                size = 56.dp
            )
}
