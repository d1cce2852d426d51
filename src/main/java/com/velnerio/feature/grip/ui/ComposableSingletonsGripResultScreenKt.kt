/*
 * Holds one parameterless composable lambda that draws FlexImages.flatSuccess through Icon3D at 56
 * dp, the same size as the price icon.
 */
package com.velnerio.feature.grip.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.velnerio.core.ui.components.FlexImages
import com.velnerio.core.ui.components.Icon3D

internal val successIcon: @Composable (() -> Unit) = 
        @Composable {
                    Icon3D(
                        image = FlexImages.flatSuccess,
                        size = 56.dp
                    )
        }
