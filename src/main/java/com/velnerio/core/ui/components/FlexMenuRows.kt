/*
 * Builds settings-style menu UI in Compose: a card container with an optional title row above its
 * content, a menu row with an optional leading icon, a title and subtitle, trailing text, a custom
 * trailing slot and a chevron, and a private helper that draws the leading icon in one of two
 * styles. FlexMenuRow calls RowIcon only when at least one icon source is set. FlexGroupCard
 * places its content below the title without changing it. Both composables use a clickable
 * modifier when onClick is non-null and a non-clickable one otherwise.
 */
package com.velnerio.core.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.velnerio.core.ui.theme.FlexColors
import com.velnerio.core.ui.theme.FlexMotion
import com.velnerio.core.ui.theme.FlexPreviews
import com.velnerio.core.ui.theme.FlexShapeTokens
import com.velnerio.core.ui.theme.FlexTheme
import com.velnerio.core.ui.theme.FlexV3

// ══════════════════ Menu rows ══════════════════

@Composable
fun FlexGroupCard(
    modifier: Modifier = Modifier,
    title: String? = null,
    titleStyle: FlexGroupTitleStyle = FlexGroupTitleStyle.Label,
    titleTrailing: (@Composable () -> Unit)? = null,
    contentPadding: PaddingValues = PaddingValues(
        horizontal = 0.dp,
        vertical = FlexV3.cardPaddingVertical - 8.dp,
    ),
    containerColor: Color = FlexColors.white,
    onClick: (() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    // With onClick the card shape goes to flexClickable; without it, clip alone keeps the
    // background inside the card shape, since the chosen modifier is applied before background.
    val cardShape = FlexV3.cardShape
    val clickableModifier = if (onClick != null) {
        Modifier.flexClickable(onClick, shape = cardShape)
    } else {
        Modifier.clip(cardShape)
    }
    // Top padding is 8.dp plus contentPadding; the default vertical contentPadding subtracts 8.dp,
    // so with a cardPaddingVertical of 20.dp the top is 8 + 12 = 20.dp and the bottom is 12.dp.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .then(clickableModifier)
            .background(containerColor)
            .padding(top = 8.dp)
            .padding(contentPadding),
    ) {
        if (title != null) {
            // When a trailing slot is present the end padding drops to 8.dp, so the trailing
            // content sits closer to the card edge than the title start.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 40.dp)
                    .padding(
                        start = FlexV3.cardPadding,
                        end = if (titleTrailing != null) 8.dp else FlexV3.cardPadding,
                    ),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) gives the title the width left after the trailing slot, which pushes
                // that slot to the end; heading semantics lets accessibility services jump to it.
                Text(
                    text = title,
                    modifier = Modifier.weight(1f).semantics { heading() },
                    style = if (titleStyle == FlexGroupTitleStyle.Bold) FlexV3.cardTitle else FlexV3.cardLabel,
                    color = if (titleStyle == FlexGroupTitleStyle.Bold) FlexColors.grey900 else FlexColors.grey600,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                titleTrailing?.invoke()
            }
            // The gap below the title is 8.dp for the Bold style and 2.dp for Label.
            Spacer(Modifier.height(if (titleStyle == FlexGroupTitleStyle.Bold) 8.dp else 2.dp))
        }
        content()
    }
}

/**
 * Renders one row; a blank subtitle or trailingText is treated like null, so nothing is drawn for
 * it.
 */
@Composable
fun FlexMenuRow(
    title: String,
    onClick: (() -> Unit)?,
    modifier: Modifier = Modifier,
    subtitle: String? = null,
    icon3d: Int? = null,
    icon: ImageVector? = null,
    iconStyle: FlexRowIconStyle = FlexRowIconStyle.Squircle,
    iconContainer: Color = FlexColors.grey100,
    iconTint: Color = FlexColors.grey600,
    trailingText: String? = null,
    trailingTextColor: Color = FlexColors.grey500,
    trailing: (@Composable () -> Unit)? = null,
    showChevron: Boolean = false,
    titleColor: Color = FlexColors.grey900,
    subtitleMaxLines: Int = 1,
) {
    // Clickable rows use the row-specific pressed scale and overlay shape instead of the card
    // defaults.
    val clickableModifier = if (onClick != null) {
        Modifier.flexClickable(
            onClick = onClick,
            pressedScale = FlexMotion.PressedScaleRow,
            overlayShape = FlexShapeTokens.rowPress,
        )
    } else {
        // Non-clickable rows are still read as a single element.
        Modifier.semantics(mergeDescendants = true) {}
    }
    // The minimum height rises to 64.dp only when a non-blank subtitle adds a second text line.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .then(clickableModifier)
            .heightIn(min = if (subtitle.isNullOrBlank()) FlexV3.menuRowHeight else 64.dp)
            .padding(horizontal = FlexV3.cardPadding, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (icon3d != null || icon != null) {
            RowIcon(icon3d, icon, iconStyle, iconContainer, iconTint)
            // The Plain style sits 14.dp from the text and the Squircle style 16.dp.
            Spacer(Modifier.width(if (iconStyle == FlexRowIconStyle.Plain) 14.dp else 16.dp))
        }
        Column(Modifier.weight(1f)) {
            // The title turns SemiBold only when a subtitle is shown, setting it apart from the
            // line below.
            Text(
                title,
                style = if (subtitle.isNullOrBlank()) FlexV3.menuTitle
                else FlexV3.menuTitle.copy(fontWeight = FontWeight.SemiBold),
                color = titleColor,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            if (!subtitle.isNullOrBlank()) {
                Spacer(Modifier.height(2.dp))
                // The subtitle takes bodyMedium but borrows its font size and line height from
                // menuTrailing; maxLines is coerced so that 0 or a negative value shows one line.
                Text(
                    subtitle,
                    style = MaterialTheme.typography.bodyMedium.copy(
                        fontSize = FlexV3.menuTrailing.fontSize,
                        lineHeight = FlexV3.menuTrailing.lineHeight,
                    ),
                    color = FlexColors.grey600,
                    maxLines = subtitleMaxLines.coerceAtLeast(1),
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        // Row measures the unweighted trailing items before the weighted text column, so the
        // trailing text keeps up to 200.dp and the title ellipsizes first.
        if (!trailingText.isNullOrBlank()) {
            Spacer(Modifier.width(12.dp))
            Text(
                trailingText,
                style = FlexV3.menuTrailing,
                color = trailingTextColor,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                textAlign = TextAlign.End,
                modifier = Modifier.widthIn(max = 200.dp),
            )
        }
        // The trailing items appear in a fixed order: text, then the custom slot, then the
        // chevron.
        if (trailing != null) {
            Spacer(Modifier.width(8.dp))
            trailing()
        }
        if (showChevron) {
            Spacer(Modifier.width(4.dp))
            // The chevron is decorative, so it has no content description and stays out of the
            // accessibility tree.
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
 * icon3d takes precedence over icon in both styles; if both are null, Plain draws nothing and
 * Squircle draws only the empty container.
 */
@Composable
private fun RowIcon(icon3d: Int?, icon: ImageVector?, style: FlexRowIconStyle, container: Color, tint: Color) {
    when (style) {
        FlexRowIconStyle.Plain -> when {
            icon3d != null -> Icon3D(icon3d, size = FlexV3.actionIcon)
            icon != null -> IconBadge(
                icon,
                size = FlexV3.actionIcon,
                iconSize = 24.dp,
                containerColor = container,
                contentColor = tint,
            )
        }
        // Squircle draws a rounded, filled box of fixed size and centers either a 3D icon at
        // menuIcon size or a tinted 18.dp vector inside it.
        FlexRowIconStyle.Squircle -> Box(
            Modifier
                .size(FlexV3.menuIconContainer)
                .background(container, RoundedCornerShape(FlexV3.menuIconRadius)),
            contentAlignment = Alignment.Center,
        ) {
            when {
                icon3d != null -> Icon3D(icon3d, size = FlexV3.menuIcon)
                icon != null -> Icon(icon, null, Modifier.size(18.dp), tint)
            }
        }
    }
}

/**
 * The preview renders one line of text inside the theme and no menu rows.
 */
@FlexPreviews
@Composable
private fun FlexMenuRowsPreview() = FlexTheme { Column { Text("FH V3") } }
