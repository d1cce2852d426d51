/*
 * Holds one reusable composable lambda that draws FlexTabBarSlot with its default arguments.
 */
package com.velnerio.feature.chat

import androidx.compose.runtime.Composable
import com.velnerio.core.ui.navigation.FlexTabBarSlot

internal val chatTabBarSlot: @Composable () -> Unit = @Composable {
  FlexTabBarSlot()
}
