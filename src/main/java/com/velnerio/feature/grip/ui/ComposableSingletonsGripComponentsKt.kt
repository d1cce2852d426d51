/*
 * Supplies a composable lambda with an AnimatedContentScope receiver that takes an Int and shows
 * it as a single Text.
 */
package com.velnerio.feature.grip.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.velnerio.core.ui.theme.FlexColors
import com.velnerio.core.ui.theme.withTabularNumbers

internal val tabularCountText: @Composable (AnimatedContentScope.(Int) -> Unit) = 
        @Composable { value: Int ->
                Text(
                    text = value.toString(),
                    style = MaterialTheme.typography.labelLarge.withTabularNumbers(),
                    color = FlexColors.blue600
                )
        }
