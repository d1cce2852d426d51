/*
 * Wraps SegmentedTabs for ReviewMode by using each entry's label as a tab and converting between
 * entries and positions in the enum's declaration order. Tab order therefore follows ReviewMode's
 * order.
 */
package com.velnerio.core.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.velnerio.core.ui.theme.FlexColors

@Composable
fun ReviewModeTabs(
    mode: ReviewMode,
    onModeChange: (ReviewMode) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    trackColor: Color = FlexColors.white,
) = SegmentedTabs(
    options = ReviewMode.entries.map { it.label },
    selectedIndex = ReviewMode.entries.indexOf(mode),
    onSelect = { onModeChange(ReviewMode.entries[it]) },
    modifier = modifier,
    enabled = enabled,
    trackColor = trackColor,
)
