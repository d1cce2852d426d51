package com.velnerio.core.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.unit.dp

import com.velnerio.core.ui.theme.FlexColors

@Composable
fun CountBadge(
    count: Int,
    modifier: Modifier = Modifier,
    containerColor: Color = FlexColors.Blue500,
    contentColor: Color = FlexColors.White,
) {
    // Counts above the cap are shown as "99+"
    val label = if (count > FlexInputDefaults.MaxBadgeCount) {
        "${FlexInputDefaults.MaxBadgeCount}+"
    } else {
        // Only the upper bound is capped, so zero and negative counts render as given, e.g. -3
        // shows "-3".
        count.toString()
    }
    // CircleShape rounds the corners by half the size, so labels wider than the 20dp height form a
    // pill instead of a circle.
    Box(
        modifier = modifier
            .heightIn(min = FlexInputDefaults.BadgeHeight)
            .background(containerColor, CircleShape)
            .padding(horizontal = FlexInputDefaults.BadgePadding),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = label,
            color = contentColor,
            style = MaterialTheme.typography.labelMedium,
        )
    }
}

private object FlexInputDefaults {
    /**
     * Serves as both the threshold and the label text: 99 shows "99", 100 shows "99+".
     */
    const val MaxBadgeCount = 99
    val BadgeHeight = 20.dp
    val BadgePadding = 6.dp
}

// Selecting a tab that is not already selected gives a tick and reports the new index.
private fun segmentedTabsTick(
    selected: Boolean,
    hapticFeedback: HapticFeedback,
    onSelectedIndexChanged: (Int) -> Unit,
    index: Int,
) {
    if (!selected) {
        hapticFeedback.performTickHaptic()
        onSelectedIndexChanged(index)
    }
}
