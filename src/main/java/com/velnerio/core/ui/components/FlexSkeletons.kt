/*
 * Draws loading placeholders shaped like a standard card and like a whole page, built from
 * SkeletonBlock shapes. Each placeholder merges its blocks into one accessibility node with a
 * single spoken description. The card lays out an optional title bar above icon-and-two-line rows,
 * and the page stacks blocks at the given heights.
 */
package com.velnerio.core.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.velnerio.core.ui.theme.FlexColors
import com.velnerio.core.ui.theme.FlexPreviews
import com.velnerio.core.ui.theme.FlexTheme
import com.velnerio.core.ui.theme.FlexV3

/** A skeleton card mirroring a standard card — title bar + [rows] label/sub rows. */
@Composable
fun FlexSkeletonCard(
    modifier: Modifier = Modifier,
    rows: Int = 3,
    showTitle: Boolean = true,
    iconSize: Dp = FlexV3.menuIconContainer,
) {
    Column(
        modifier
            .fillMaxWidth()
            .background(FlexColors.white, FlexV3.cardShape)
            .padding(horizontal = FlexV3.cardPadding, vertical = FlexV3.cardPaddingVertical)
            // One merged summary instead of each skeleton block
            // being focused one by one — "불러오는 중".
            .semantics(mergeDescendants = true) { contentDescription = "불러오는 중" },
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        if (showTitle) SkeletonBlock(width = 96.dp, height = 16.dp)
        // A negative row count is clamped to zero, so rows = -2 draws only the title.
        repeat(rows.coerceAtLeast(0)) { i ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The corner radius scales with the icon, so an iconSize of 40.dp gets 12.dp
                // corners.
                SkeletonBlock(width = iconSize, height = iconSize, radius = iconSize * 0.3f)
                Spacer(Modifier.width(14.dp))
                // Weight 1f lets the text lines take whatever width is left after the icon and the
                // 14.dp spacer.
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Even and odd rows alternate widths (140/200 vs 112/164), so the default
                    // three rows read long, short, long rather than as identical bars.
                    SkeletonBlock(width = if (i % 2 == 0) 140.dp else 112.dp, height = 15.dp)
                    SkeletonBlock(width = if (i % 2 == 0) 200.dp else 164.dp, height = 12.dp)
                }
            }
        }
    }
}

/** A full-screen skeleton — stacked blocks at given heights. */
@Composable
fun FlexSkeletonPage(
    modifier: Modifier = Modifier,
    blockHeights: List<Dp> = listOf(64.dp, 120.dp, 120.dp, 88.dp, 64.dp),
) {
    Column(
        modifier.fillMaxWidth().padding(horizontal = FlexV3.textGutter, vertical = 16.dp)
            // One merged summary instead of each skeleton block
            // being focused one by one — "불러오는 중".
            .semantics(mergeDescendants = true) { contentDescription = "불러오는 중" },
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The default list gives 456.dp of blocks plus four 12.dp gaps, 504.dp in all; an empty
        // list leaves only the padded, described column.
        blockHeights.forEach { h ->
            SkeletonBlock(height = h, radius = 16.dp)
        }
    }
}

// ── Preview ──────────────────────────────────────────────────────────────────
@FlexPreviews
@Composable
private fun FlexSkeletonsPreview() = FlexTheme {
    // The grey background sets off the white card, and both previews use their default row and
    // block counts.
    Column(
        Modifier.background(FlexColors.grey100),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        FlexSkeletonCard()
        FlexSkeletonPage()
    }
}
