/*
 * Holds empty and single-call composable lambdas for page slots: blank tab, page and row content,
 * plus lambdas that show FlexTabBarSlot and FlexSkeletonPage.
 */
package com.velnerio.core.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.velnerio.core.ui.navigation.FlexTabBarSlot

internal val emptyPagesTabContent: @Composable (RowScope.() -> Unit) = {}

internal val emptyPageContent: @Composable () -> Unit = {}

internal val emptyPagesRowContent: @Composable (RowScope.() -> Unit) = {}

internal val tabBarContent: @Composable () -> Unit = { FlexTabBarSlot() }

internal val skeletonContent: @Composable () -> Unit = { FlexSkeletonPage() }
