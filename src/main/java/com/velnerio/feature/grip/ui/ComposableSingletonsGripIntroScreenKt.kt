/*
 * Keeps two composable lambdas: one that draws a FlexTabBarSlot, and one column body that lists
 * introSteps as StepRow entries.
 */
package com.velnerio.feature.grip.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.velnerio.core.ui.navigation.FlexTabBarSlot

internal val tabBarSlot: @Composable (() -> Unit) = 
        @Composable {
            FlexTabBarSlot()
        }

internal val introStepRows: @Composable (ColumnScope.() -> Unit) = 
        @Composable {
                     // Numbering starts at one, so the step at index 0 is shown as 1.
                     introSteps.forEachIndexed { index, step -> StepRow(index + 1, step) }
        }
