/*
 * Provides card-style building blocks for Compose screens: a clickable or static card surface,
 * section headers and captions, pastel icon tiles, dense list rows, a grouped list card, rules and
 * bands, and a column that draws inset dividers. FlexListCard combines FlexCard, SectionCaption
 * and DividedColumn, and the tone overload of IconBadge passes its colors to the base IconBadge.
 * DividedColumn shares a remembered state array between its measure policy and its draw modifier.
 * Placement computes the divider y offsets and writes them there, and drawing later reads them to
 * paint the rules.
 */
package com.velnerio.core.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import com.velnerio.core.ui.theme.FlexColors
import com.velnerio.core.ui.theme.FlexDimens
import com.velnerio.core.ui.theme.FlexMotion
import com.velnerio.core.ui.theme.FlexShapeTokens
import com.velnerio.core.ui.theme.withTabularNumbers

/**
 * The standard Flex card surface.
 */
@Composable
fun FlexCard(
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
    contentPadding: PaddingValues = PaddingValues(FlexDimens.cardPadding),
    containerColor: Color = MaterialTheme.colorScheme.surface,
    border: BorderStroke? = null,
    enabled: Boolean = true,
    shape: Shape = FlexShapeTokens.card,
    content: @Composable ColumnScope.() -> Unit,
) {
    // With onClick, interaction comes from flexClickable using the card's shape. Without it the
    // surface is only clipped, so the background that follows is still cut to the rounded shape.
    val clickableModifier = if (onClick != null) {
        Modifier.flexClickable(
            onClick = onClick,
            enabled = enabled,
            shape = shape,
        )
    } else {
        Modifier.clip(shape)
    }
    // Provides grey900 as the content color, so any Icon or Text inside that sets no color of its
    // own defaults to it.
    CompositionLocalProvider(LocalContentColor provides FlexColors.grey900) {
        // Modifier order matters here: the caller's modifier comes first, then the interaction or
        // clip, then the background and border, and padding comes last. This keeps the content
        // padding inside the filled and bordered area.
        Column(
            modifier = modifier
                .then(clickableModifier)
                .background(containerColor)
                .then(if (border != null) Modifier.border(border, shape) else Modifier)
                .padding(contentPadding),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
            content = content,
        )
    }
}

/** Spaces stacked card surfaces by the card gap token. */
val CardStackArrangement: Arrangement.Vertical = Arrangement.spacedBy(FlexDimens.cardGap)

/**
 * Semantic section anatomy: optional tinted icon tile, title/subtitle text stack,
 * and optional trailing content. Callers pass content; this owns rhythm.
 */
@Composable
fun SectionHeader(
    title: String,
    modifier: Modifier = Modifier,
    icon: ImageVector? = null,
    subtitle: String? = null,
    trailing: (@Composable () -> Unit)? = null,
) {
    // The 40dp minimum keeps a one-line header without an icon at a steady height.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 40.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon tile and its 10dp gap appear together, so no stray gap is left when there is no
        // icon.
        if (icon != null) {
            IconBadge(
                icon = icon,
                modifier = Modifier,
                size = 32.dp,
                iconSize = 18.dp,
            )
            Spacer(Modifier.width(10.dp))
        }
        // The weighted text column takes the width left over and pushes trailing content to the
        // end. Merging its descendants under heading() makes accessibility services read the title
        // and subtitle as one heading node.
        Column(
            modifier = Modifier
                .weight(1f)
                .semantics(mergeDescendants = true) { heading() },
        ) {
            Text(
                text = title,
                style = MaterialTheme.typography.titleLarge,
                color = FlexColors.grey900,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // A blank subtitle is treated like null: "  " draws no text and no 2dp spacer.
            if (!subtitle.isNullOrBlank()) {
                Spacer(Modifier.height(2.dp))
                Text(
                    text = subtitle,
                    style = MaterialTheme.typography.bodyMedium,
                    color = FlexColors.grey600,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        if (trailing != null) {
            Spacer(Modifier.width(8.dp))
            trailing()
        }
    }
}

/** Quiet eyebrow label. Ellipsizes instead of clipping. */
@Composable
fun SectionCaption(
    text: String,
    modifier: Modifier = Modifier,
    trailing: (@Composable () -> Unit)? = null,
) {
    // The whole row, including any trailing content, is merged into one heading node.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 24.dp)
            .semantics(mergeDescendants = true) { heading() },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // In a Row, weighted children are measured after the unweighted ones. The trailing content
        // keeps its own width, and the caption ellipsizes into whatever width remains.
        Text(
            text = text,
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.labelLarge,
            color = FlexColors.grey600,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // No spacer is added before trailing content here, unlike SectionHeader.
        if (trailing != null) trailing()
    }
}

/** Pastel icon tile. Chooses a standard badge radius from the badge size. */
@Composable
fun IconBadge(
    icon: ImageVector,
    modifier: Modifier = Modifier,
    size: Dp = 32.dp,
    iconSize: Dp = 18.dp,
    containerColor: Color = FlexColors.blue50,
    contentColor: Color = FlexColors.blue500,
) {
    // The corner radius is 32% of the tile size: 32dp gives 10.24dp, and 48dp gives 15.36dp.
    Box(
        modifier = modifier
            .size(size)
            .background(containerColor, RoundedCornerShape((size * 0.32f))),
        contentAlignment = Alignment.Center,
    ) {
        // The icon is decorative, with a null description, so meaning has to come from nearby
        // text.
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(iconSize),
            tint = contentColor,
        )
    }
}

/** Pastel icon tile using the colors of a [PastelTone]. */
@Composable
fun IconBadge(
    icon: ImageVector,
    tone: PastelTone,
    modifier: Modifier = Modifier,
    size: Dp = FlexDimens.listIconSize,
    iconSize: Dp = 24.dp,
) {
    // Maps the tone's container and content colors onto the base tile. Its defaults are the list
    // icon size with a 24dp icon, not the base overload's 32dp and 18dp.
    IconBadge(
        icon = icon,
        modifier = modifier,
        size = size,
        iconSize = iconSize,
        containerColor = tone.container,
        contentColor = tone.content,
    )
}

/**
 * A dense, aligned list row. The caller passes the leading visual; this owns the shared
 * minimum row height, trailing metric block, optional chevron, and row press feedback.
 */
@Composable
fun FlexListRow(
    title: String,
    modifier: Modifier = Modifier,
    subtitle: String? = null,
    leading: (@Composable () -> Unit)? = null,
    trailingTitle: String? = null,
    trailingCaption: String? = null,
    showChevron: Boolean = false,
    onClick: (() -> Unit)? = null,
    titleMaxLines: Int = 1,
    subtitleMaxLines: Int = 2,
    trailingTitleColor: Color = FlexColors.grey900,
    trailingCaptionColor: Color = FlexColors.grey500,
    trailing: (@Composable () -> Unit)? = null,
    contentPadding: PaddingValues = PaddingValues(horizontal = 20.dp, vertical = 12.dp),
) {
    // A clickable row uses the row press scale and press shape. A non-clickable row still merges
    // its descendants so it is read as one accessibility node.
    val interaction = if (onClick != null) {
        Modifier.flexClickable(
            onClick = onClick,
            pressedScale = FlexMotion.PressedScaleRow,
            overlayShape = FlexShapeTokens.rowPress,
        )
    } else {
        Modifier.semantics(mergeDescendants = true) {}
    }
    // The interaction is applied before heightIn and padding, so the press area covers the whole
    // row, padding included.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .then(interaction)
            .heightIn(min = FlexDimens.listRowHeight)
            .padding(contentPadding),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The 14dp gap follows the leading visual only when one is given.
        if (leading != null) {
            leading()
            Spacer(Modifier.width(14.dp))
        }
        Column(modifier = Modifier.weight(1f)) {
            // Compose Text rejects maxLines below 1, so a titleMaxLines of 0 or -3 is raised to 1.
            Text(
                text = title,
                style = MaterialTheme.typography.titleMedium,
                color = FlexColors.grey900,
                maxLines = titleMaxLines.coerceAtLeast(1),
                overflow = TextOverflow.Ellipsis,
            )
            // A blank subtitle is skipped along with its spacer.
            if (!subtitle.isNullOrBlank()) {
                Spacer(Modifier.height(2.dp))
                Text(
                    text = subtitle,
                    style = MaterialTheme.typography.bodyMedium,
                    color = FlexColors.grey600,
                    maxLines = subtitleMaxLines.coerceAtLeast(1),
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        // The metric block shows when either string is non-blank. For example, an empty
        // trailingTitle with a trailingCaption of "3 items" shows only the caption.
        if (!trailingTitle.isNullOrBlank() || !trailingCaption.isNullOrBlank()) {
            Spacer(Modifier.width(12.dp))
            // Capped at 180dp. Being unweighted, this block is measured before the weighted text
            // column, which then shrinks and ellipsizes to fit.
            Column(
                modifier = Modifier.widthIn(max = 180.dp),
                horizontalAlignment = Alignment.End,
            ) {
                if (!trailingTitle.isNullOrBlank()) {
                    // Tabular numbers give every digit the same width, so values in stacked rows
                    // line up at the end edge.
                    Text(
                        text = trailingTitle,
                        style = MaterialTheme.typography.titleMedium.withTabularNumbers().copy(
                            fontWeight = FontWeight.Bold,
                        ),
                        color = trailingTitleColor,
                        textAlign = TextAlign.End,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                if (!trailingCaption.isNullOrBlank()) {
                    Spacer(Modifier.height(2.dp))
                    Text(
                        text = trailingCaption,
                        style = MaterialTheme.typography.bodySmall.withTabularNumbers(),
                        color = trailingCaptionColor,
                        textAlign = TextAlign.End,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
        // Custom trailing content sits after the metric block and before the chevron.
        if (trailing != null) {
            Spacer(Modifier.width(8.dp))
            trailing()
        }
        // The chevron is always last and decorative, so it has no content description.
        if (showChevron) {
            Spacer(Modifier.width(4.dp))
            Icon(
                imageVector = FlexIcons.chevronRight,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = FlexColors.grey400,
            )
        }
    }
}

/**
 * Dense grouped list container. Owns the common card shell plus inset separators between
 * rows.
 */
@Composable
fun FlexListCard(
    modifier: Modifier = Modifier,
    header: String? = null,
    headerTrailing: (@Composable () -> Unit)? = null,
    showDividers: Boolean = true,
    dividerStartInset: Dp = 20.dp,
    dividerEndInset: Dp = 20.dp,
    content: @Composable () -> Unit,
) {
    // Replaces FlexCard's default padding with vertical padding only: 18dp on top with a header,
    // 8dp without. With no horizontal padding, rows and dividers span the full card width and set
    // their own insets.
    FlexCard(
        modifier = modifier.fillMaxWidth(),
        contentPadding = PaddingValues(top = if (header != null) 18.dp else 8.dp, bottom = 8.dp),
    ) {
        // The caption's 20dp side padding matches the default divider insets and row padding.
        if (header != null) {
            SectionCaption(
                text = header,
                modifier = Modifier.padding(start = 20.dp, end = 20.dp, bottom = 4.dp),
                trailing = headerTrailing,
            )
        }
        // Each direct child emitted by content becomes one slot of DividedColumn, and its height
        // decides whether a divider goes above it.
        DividedColumn(
            showDividers = showDividers,
            startInset = dividerStartInset,
            endInset = dividerEndInset,
            content = content,
        )
    }
}

/** A tinted band separating major content groups with breathing room. */
@Composable
fun SectionDivider(
    modifier: Modifier = Modifier,
    height: Dp = FlexDimens.sectionDivider,
    color: Color = FlexColors.grey100,
) {
    // A Spacer with a background makes a full-width solid band of the given height.
    Spacer(
        modifier
            .fillMaxWidth()
            .height(height)
            .background(color),
    )
}

/** Hairline rule used inside a card, grouping rows without a full band. */
@Composable
fun Hairline(
    modifier: Modifier = Modifier,
    startInset: Dp = 0.dp,
    endInset: Dp = 0.dp,
    color: Color = FlexColors.grey200,
) {
    // Padding comes before the background, so the rule is drawn only between the insets. Because
    // the insets are start and end, they mirror in right-to-left layouts.
    Spacer(
        modifier
            .padding(start = startInset, end = endInset)
            .fillMaxWidth()
            .height(FlexDimens.hairline)
            .background(color),
    )
}

/** Vertical hairline rule. */
@Composable
fun VerticalHairline(
    modifier: Modifier = Modifier,
    color: Color = FlexColors.grey200,
) {
    // The rule has no height of its own and relies on fillMaxHeight to take the height from the
    // parent's constraints.
    Spacer(
        modifier
            .fillMaxHeight()
            .width(FlexDimens.hairline)
            .background(color),
    )
}

/**
 * Inset separators without leaving dangling rules around empty slots. Rules are drawn
 * only between direct children that have a non-zero height.
 */
@Composable
fun DividedColumn(
    modifier: Modifier = Modifier,
    showDividers: Boolean = true,
    dividerColor: Color = FlexColors.grey200,
    startInset: Dp = 20.dp,
    endInset: Dp = 20.dp,
    content: @Composable () -> Unit,
) {
    // Holds the y offsets, in pixels, where rules go. Placement writes them, drawing reads them,
    // and remember keeps them across recompositions.
    val dividerYs = remember { mutableStateOf(IntArray(0)) }
    // The policy is remembered once. It captures only dividerYs, so it stays valid when the other
    // parameters change.
    val measurePolicy = remember {
        MeasurePolicy { measurables, constraints ->
            val childConstraints = constraints.copy(minHeight = 0)
            val placeables = measurables.map { it.measure(childConstraints) }
            // With bounded width the column takes the full maximum width. Otherwise it takes the
            // widest child, but no less than minWidth, and with no children the width is minWidth.
            val width = if (constraints.hasBoundedWidth) {
                constraints.maxWidth
            } else {
                maxOf(constraints.minWidth, placeables.maxOfOrNull { it.width } ?: 0)
            }
            // The height is the sum of the child heights, clamped to the constraints. For example,
            // children of 56, 0 and 56 px give 112.
            val height = placeables.sumOf { it.height }
                .coerceIn(constraints.minHeight, constraints.maxHeight)
            layout(width, height) {
                // A divider is recorded at the top of a non-empty child only if some earlier child
                // was non-empty. The flag stays true across empty slots. Trace for heights 56, 0,
                // 56: the first child sits at 0 with no divider, the second is skipped, and the
                // third sits at 56 with a divider, giving [56].
                var y = 0
                var renderedOnPreviousSlot = false
                val nextDividerYs = ArrayList<Int>(placeables.size)
                placeables.forEach { placeable ->
                    val renderedHere = placeable.height > 0
                    if (renderedHere && renderedOnPreviousSlot) nextDividerYs.add(y)
                    placeable.placeRelative(0, y)
                    y += placeable.height
                    if (renderedHere) renderedOnPreviousSlot = true
                }
                val newDividerYs = nextDividerYs.toIntArray()
                // The old value is read without observation, so placement does not subscribe to
                // dividerYs. Without this, the write below would invalidate this same layout.
                val oldDividerYs = Snapshot.withoutReadObservation { dividerYs.value }
                // An equal array is not written back. A fresh IntArray never equals the old one by
                // reference, so writing it would force a redraw after every layout pass.
                if (!newDividerYs.contentEquals(oldDividerYs)) {
                    dividerYs.value = newDividerYs
                }
            }
        }
    }
    Layout(
        modifier = modifier
            .fillMaxWidth()
            .drawWithContent {
                // Children are drawn first, so the rules paint on top of them.
                drawContent()
                if (showDividers) {
                    // Reading the state in the draw scope subscribes only the draw phase, so
                    // changed offsets redraw without recomposing.
                    val ys = dividerYs.value
                    if (ys.isNotEmpty()) {
                        // Each stroke is centred on the boundary, with its top at y minus half the
                        // stroke, so it overlaps both neighbouring rows equally.
                        val strokePx = FlexDimens.hairline.toPx()
                        // In right-to-left layouts the start inset lies on the right, so the
                        // insets are converted to left and right pixel edges.
                        val startPx = if (layoutDirection == LayoutDirection.Ltr) {
                            startInset.toPx()
                        } else {
                            endInset.toPx()
                        }
                        val endPx = if (layoutDirection == LayoutDirection.Ltr) {
                            endInset.toPx()
                        } else {
                            startInset.toPx()
                        }
                        // The width is clamped to zero, so insets wider than the column draw
                        // nothing instead of a rectangle with negative size.
                        val width = (size.width - startPx - endPx).coerceAtLeast(0f)
                        ys.forEach { y ->
                            drawRect(
                                color = dividerColor,
                                topLeft = Offset(startPx, y - strokePx / 2f),
                                size = Size(width, strokePx),
                            )
                        }
                    }
                }
            },
        content = content,
        measurePolicy = measurePolicy,
    )
}
