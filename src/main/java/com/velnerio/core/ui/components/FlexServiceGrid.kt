/*
 * Lays out service tiles in a grid with a fixed number of columns. FlexServiceGrid gets rows of
 * nullable entries from FlexServiceGridDefaults.rows and stacks them. Each row splits its width
 * equally among its entries. A non-null entry becomes a FlexServiceTile and a null one becomes an
 * empty spacer. A tile draws a tinted squircle holding a 3D icon, an optional pill badge and a
 * one-line label. Tapping a tile passes its item back through the grid's onClick.
 */
package com.velnerio.core.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.velnerio.core.ui.theme.FlexColors
import com.velnerio.core.ui.theme.FlexPreviews
import com.velnerio.core.ui.theme.FlexTheme
import com.velnerio.core.ui.theme.FlexV3

@Composable
fun FlexServiceGrid(
    items: List<FlexServiceItem>,
    onClick: (FlexServiceItem) -> Unit,
    modifier: Modifier = Modifier,
    columns: Int = 4,
    rowGap: Dp = FlexV3.serviceRowGap,
) {
    // spacedBy puts rowGap only between rows, with no gap above the first row or below the last.
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(rowGap),
        horizontalAlignment = Alignment.Start,
    ) {
        FlexServiceGridDefaults.rows(items, columns).forEach { rowItems ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                // Filler and tile cells both take weight 1f, so a row of n entries gives each 1/n
                // of the width. A short last row keeps the same tile width as full rows only when
                // it is padded with nulls up to the column count.
                rowItems.forEach { item ->
                    if (item == null) {
                        // Invisible filler cell — preserves stable column widths.
                        Spacer(Modifier.weight(1f))
                    } else {
                        FlexServiceTile(
                            item = item,
                            onClick = { onClick(item) },
                            modifier = Modifier.weight(1f),
                        )
                    }
                }
            }
        }
    }
}

@Composable
fun FlexServiceTile(
    item: FlexServiceItem,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // flexClickable comes before padding, so the press area and its 0.94 shrink cover the padding
    // too. mergeDescendants makes the icon, badge and label one accessibility node.
    Column(
        modifier = modifier
            .flexClickable(
                onClick = onClick,
                shape = RoundedCornerShape(16.dp),
                pressedScale = 0.94f,
                role = Role.Button,
            )
            .semantics(mergeDescendants = true) {
                // When the item has no description, none is set, and the merged node is read from
                // its child text instead.
                item.contentDescription?.let { contentDescription = it }
            }
            .padding(horizontal = 2.dp, vertical = 6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Squircle with an optional badge pinned to the top-right.
        Box(contentAlignment = Alignment.TopEnd) {
            Box(
                modifier = Modifier
                    .size(FlexV3.serviceSquircle)
                    .background(
                        color = item.tint,
                        shape = RoundedCornerShape(FlexV3.serviceSquircleRadius),
                    ),
                contentAlignment = Alignment.Center,
            ) {
                Icon3D(image = item.icon3d, size = FlexV3.serviceIcon)
            }
            // The badge is skipped for null, empty or whitespace-only text.
            if (!item.badge.isNullOrBlank()) {
                Text(
                    text = item.badge,
                    style = FlexV3.tabLabel,
                    color = FlexColors.white,
                    maxLines = 1,
                    modifier = Modifier
                        .offset(x = 6.dp, y = (-4).dp)
                        .background(FlexColors.red500, RoundedCornerShape(50))
                        .padding(horizontal = 6.dp, vertical = 1.dp),
                )
            }
        }
        Spacer(Modifier.height(FlexV3.serviceLabelGap))
        // The label is limited to one line and ends with an ellipsis when it is wider than the
        // tile's weighted share of the row.
        Text(
            text = item.label,
            style = FlexV3.serviceLabel,
            color = FlexColors.grey700,
            textAlign = TextAlign.Center,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

@FlexPreviews
@Composable
private fun FlexServiceGridPreview() {
    FlexTheme {
        // Five items with the default four columns, including badged and unbadged tiles.
        FlexServiceGrid(
            items = listOf(
                FlexServiceItem("inventory", "Inventory", FlexImages.icon3dInventory, FlexColors.blue50, "NEW"),
                FlexServiceItem("contract", "Contract", FlexImages.icon3dContract, FlexColors.orange50, "IND"),
                FlexServiceItem("grip", "Grip", FlexImages.icon3dGrip, FlexColors.green50),
                FlexServiceItem("scan", "Scan", FlexImages.icon3dScan, FlexColors.red50),
                FlexServiceItem("ai", "AI", FlexImages.icon3dAi, FlexColors.purple50),
            ),
            onClick = {},
        )
    }
}
