/*
 * Provides a composable lambda with an AnimatedVisibilityScope receiver that draws a white 16 dp
 * check icon, so it can serve as the content of an animated visibility block.
 */
package com.velnerio.feature.grip.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.velnerio.core.ui.components.FlexIcons
import com.velnerio.core.ui.theme.FlexColors

internal val checkMark: @Composable (AnimatedVisibilityScope.() -> Unit) = 
        @Composable {
                     Icon(
                        imageVector = FlexIcons.check,
                        contentDescription = null,
                        tint = FlexColors.white,
                        modifier = Modifier.size(16.dp)
                     )
        }
