/*
 * Builds page header pieces in Compose. FlexTabHeader is a full-width bar that pads itself below
 * the top system inset and places a title column beside caller-supplied actions. FlexHeaderLinks
 * lays out FlexHeaderLink items with thin dividers between them. FlexPageTitle is an in-body
 * heading that can carry an optional trailing slot.
 */
package com.velnerio.core.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.velnerio.core.ui.theme.FlexColors
import com.velnerio.core.ui.theme.FlexPreviews
import com.velnerio.core.ui.theme.FlexTheme
import com.velnerio.core.ui.theme.FlexV3

/**
 * Заголовок вкладки: системный верхний inset подключается через windowInsets.
 */
@Composable
fun FlexTabHeader(
    title: String,
    modifier: Modifier = Modifier,
    subtitle: String? = null,
    containerColor: Color = FlexColors.grey100,
    windowInsets: WindowInsets = FlexWindowInsets.top,
    actions: @Composable RowScope.() -> Unit = {},
) {
    // Order matters here. The background comes before the inset padding, so the color also fills
    // the status-bar area. heightIn comes after it, so the minimum height counts only the space
    // below the inset.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(containerColor)
            .windowInsetsPadding(windowInsets)
            .heightIn(min = FlexV3.tabHeaderHeight)
            .padding(start = FlexV3.textGutter, end = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the title column only the width the actions leave over. A long title is
        // then cut with an ellipsis instead of pushing the actions off the row.
        Column(
            modifier = Modifier
                .weight(1f)
                .padding(vertical = 8.dp),
        ) {
            // heading() semantics lets screen readers jump to this title as a heading.
            Text(
                text = title,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                color = FlexColors.grey900,
                style = FlexV3.tabHeaderTitle,
                modifier = Modifier.semantics { heading() },
            )
            // isNullOrBlank skips null, empty and whitespace-only subtitles, so no empty line
            // takes space. It also smart-casts subtitle to non-null for the Text below.
            if (!subtitle.isNullOrBlank()) {
                Text(
                    text = subtitle,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    color = FlexColors.grey500,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        // The inner Row gives actions a RowScope and centers them vertically against the title
        // column.
        Row(verticalAlignment = Alignment.CenterVertically) {
            actions()
        }
    }
}

/** Текстовая ссылка: 48dp зона нажатия, по умолчанию цвет grey500. */
@Composable
fun FlexHeaderLink(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    color: Color = FlexColors.grey500,
) {
    // flexClickable is placed before heightIn and padding, so the whole padded area answers taps.
    // The 13dp vertical padding plus the text height usually reaches 48dp already. heightIn
    // guarantees that minimum anyway.
    Text(
        text = text,
        color = color,
        maxLines = 1,
        style = FlexV3.headerLink,
        modifier = modifier
            .flexClickable(
                onClick,
                pressedScale = 0.94f,
                role = Role.Button,
                shape = RoundedCornerShape(10.dp),
            )
            .heightIn(min = 48.dp)
            .padding(horizontal = 10.dp, vertical = 13.dp),
    )
}

/** Ссылки заголовка через вертикальные хейрлайны grey200. */
@Composable
fun FlexHeaderLinks(
    links: List<Pair<String, () -> Unit>>,
    modifier: Modifier = Modifier,
) {
    Row(modifier = modifier, verticalAlignment = Alignment.CenterVertically) {
        // Each Pair is split into label and handler. A divider goes only before links after the
        // first, so three links get two dividers. An empty list renders an empty Row.
        links.forEachIndexed { index, (text, onClick) ->
            if (index > 0) {
                // The divider is a 1dp by 12dp filled spacer, centered vertically by the parent
                // Row.
                Spacer(
                    modifier = Modifier
                        .width(1.dp)
                        .height(12.dp)
                        .background(FlexColors.grey200),
                )
            }
            FlexHeaderLink(text = text, onClick = onClick)
        }
    }
}

/** Заголовок экрана внутри тела страницы. */
@Composable
fun FlexPageTitle(
    title: String,
    modifier: Modifier = Modifier,
    subtitle: String? = null,
    horizontalPadding: Dp = FlexV3.textGutter,
    trailing: (@Composable () -> Unit)? = null,
) {
    // horizontalPadding is applied to both sides, so callers can align the title with their own
    // content gutter.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(
                start = horizontalPadding,
                end = horizontalPadding,
                top = FlexV3.pageTitleTopGap,
                bottom = 16.dp,
            ),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weighted column takes the width left after the trailing slot and the 12dp gap.
        Column(
            modifier = Modifier.weight(1f),
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // Unlike the tab header title, this one has no maxLines, so long titles wrap onto
            // several lines.
            Text(
                text = title,
                color = FlexColors.grey900,
                style = FlexV3.pageTitle,
                modifier = Modifier.semantics { heading() },
            )
            if (!subtitle.isNullOrBlank()) {
                Text(
                    text = subtitle,
                    color = FlexColors.grey600,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
        // The 12dp spacer is added only with trailing content, so a title without it gets no stray
        // end gap.
        if (trailing != null) {
            Spacer(Modifier.width(12.dp))
            trailing()
        }
    }
}

@Composable
@FlexPreviews
private fun FlexPageHeadersPreview() = FlexTheme {
}
