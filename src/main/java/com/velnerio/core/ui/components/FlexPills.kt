/*
 * Draws two pill controls: a tappable pill button and a horizontally scrolling row of selectable
 * filter chips, plus a preview of the button. Both put a fixed-height rounded background inside a
 * Row whose clickable area is at least 48dp tall, and pair it with a press overlay shape whose
 * vertical value matches the padding laid down before the background. The chip row owns its
 * LazyListState, and an effect keyed on the selected index scrolls that chip into view. Each chip
 * animates its fill and text colours when its selected state flips, and choices leave the row only
 * as an index through onSelect.
 */
package com.velnerio.core.ui.components

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.velnerio.core.ui.theme.FlexColors
import com.velnerio.core.ui.theme.FlexMotion
import com.velnerio.core.ui.theme.FlexPreviews
import com.velnerio.core.ui.theme.FlexTheme
import com.velnerio.core.ui.theme.FlexV3
import com.velnerio.core.ui.theme.rememberReducedMotion
import com.velnerio.core.ui.theme.withTabularNumbers

/**
 * The 8dp vertical value equals the 8dp vertical padding applied before the background in
 * FlexPillButton, so change both together or the press overlay and the drawn pill stop lining up.
 */
private val PillPressShape = InsetRoundedShape(horizontal = 0.dp, vertical = 8.dp, radius = FlexV3.pillRadius)

/**
 * The v3 pill button: a single-line label, optionally with a leading icon,
 * inside a 48dp touch target.
 */
@Composable
fun FlexPillButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    style: FlexPillStyle = FlexPillStyle.Grey,
    enabled: Boolean = true,
    /** Optional leading icon (e.g. the delete pill's trash glyph). */
    icon: ImageVector? = null,
) {
    val shape = RoundedCornerShape(FlexV3.pillRadius)
    // A disabled pill ignores its style and always uses the grey100 fill with grey400 content, so
    // every style looks the same when disabled.
    val (container, content) = if (enabled) {
        style.container to style.content
    } else {
        FlexColors.grey100 to FlexColors.grey400
    }
    // Modifier order matters: heightIn and flexClickable come first, so the tap area is the full
    // row of at least 48dp. The 8dp padding, background and pillHeight that follow shape only the
    // visible pill inside it.
    Row(
        modifier = modifier
            .heightIn(min = 48.dp) // 48dp touch target
            .flexClickable(
                onClick = onClick,
                enabled = enabled,
                // Solid CTAs press a touch deeper than the muted secondary pills.
                role = Role.Button,
                overlayAlpha = if (style == FlexPillStyle.Solid) FlexMotion.PressOverlayAlphaOnColor else FlexMotion.PressOverlayAlpha,
                overlayShape = PillPressShape,
            )
            .padding(vertical = 8.dp)
            .background(container, shape)
            .height(FlexV3.pillHeight)
            .widthIn(min = 52.dp) // minimum pill width
            .padding(horizontal = FlexV3.pillPadding),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon has no content description because the label text already names the button. It
        // takes the same tint as the label.
        if (icon != null) {
            Icon(
                imageVector = icon,
                contentDescription = null,
                tint = content,
                modifier = Modifier.size(16.dp),
            )
            Spacer(Modifier.width(4.dp))
        }
        Text(
            text = text,
            style = FlexV3.pillLabel,
            color = content,
            maxLines = 1,
        )
    }
}

/**
 * Same pairing as the pill button: 6dp here matches the 6dp vertical padding before the chip
 * background in FlexChip.
 */
private val ChipPressShape = InsetRoundedShape(horizontal = 0.dp, vertical = 6.dp, radius = 18.dp)

/**
 * Horizontally scrolling pill chips for list filters.
 *
 * The row keeps its scroll position across selections (state hoisted here);
 * whenever the selected filter changes and its pill is not fully on-screen,
 * the row scrolls back to it — if it is already fully visible, the row does
 * not move at all.
 * Selection is reported by index so duplicate labels stay distinguishable.
 */
@Composable
fun FlexScrollChips(
    options: List<FlexChipOption>,
    selectedIndex: Int,
    onSelect: (Int) -> Unit,
    modifier: Modifier = Modifier,
    /**
     * Fill of the unselected pills (default [FlexColors.white]); should match
     * the surface the row sits on.
     */
    containerColor: Color = FlexColors.white,
    contentPadding: PaddingValues = PaddingValues(horizontal = FlexV3.screenGutter),
) {
    // The state is created here rather than per selection, so the scroll offset survives
    // recompositions when the selection changes.
    val listState = rememberLazyListState()
    // Runs on first composition and whenever selectedIndex changes. A pill that is not among the
    // laid-out visible items gives null and counts as not fully visible, so the row scrolls to it.
    LaunchedEffect(selectedIndex) {
        val pill = listState.layoutInfo.visibleItemsInfo.firstOrNull { it.index == selectedIndex }
        val viewportStart = listState.layoutInfo.viewportStartOffset
        val viewportEnd = listState.layoutInfo.viewportEndOffset
        // Both edges must lie inside the viewport offsets. A pill clipped at either end, even by
        // one pixel, counts as not visible.
        val fullyVisible = pill != null &&
            pill.offset >= viewportStart && pill.offset + pill.size <= viewportEnd
        // Scroll so the selected pill follows its left neighbour at the start
        // of the row.
        if (!fullyVisible && selectedIndex in options.indices) {
            // Example: with items 0 to 3 visible and index 5 selected, the row scrolls to item 4,
            // leaving 4 then 5 at the start. Index 0 coerces to 0. An index outside options, such
            // as -1, never scrolls.
            listState.animateScrollToItem((selectedIndex - 1).coerceAtLeast(0))
        }
    }

    LazyRow(
        modifier = modifier,
        state = listState,
        contentPadding = contentPadding,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // With labels All, New, All, the keys are "0:All", "1:New" and "2:All". The chip's onClick
        // skips onSelect when the tapped chip is already selected.
        itemsIndexed(
            options,
            // Index first: duplicate labels must not collide on the same key.
            key = { index, option -> "$index:${option.label}" },
        ) { index, option ->
            FlexChip(
                option = option,
                selected = index == selectedIndex,
                onClick = { if (index != selectedIndex) onSelect(index) },
                containerColor = containerColor,
            )
        }
    }
}

/**
 * Draws one chip. The fill and text colours animate between the selected and unselected pairs, and
 * the chip exposes Tab role plus selected semantics for accessibility.
 */
@Composable
private fun FlexChip(
    option: FlexChipOption,
    selected: Boolean,
    onClick: () -> Unit,
    containerColor: Color,
) {
    // Instant under Reduced Motion; 150ms otherwise.
    val spec = if (rememberReducedMotion()) snap<Color>() else tween<Color>(durationMillis = 150)
    // Selected chips get the grey900 fill. Unselected chips take the caller's containerColor, so
    // the row blends with its surface.
    val container by animateColorAsState(
        targetValue = if (selected) FlexColors.grey900 else containerColor,
        animationSpec = spec,
        label = "chipFill",
    )
    // Text turns white on the dark selected fill and grey700 otherwise. It shares the animation
    // spec with the fill, so both finish together.
    val content by animateColorAsState(
        targetValue = if (selected) FlexColors.white else FlexColors.grey700,
        animationSpec = spec,
        label = "chipText",
    )

    // Start padding shrinks from 14dp to 10dp when a 3D icon leads, keeping the icon optically
    // closer to the rounded edge.
    Row(
        modifier = Modifier
            .heightIn(min = 48.dp)
            .flexClickable(
                onClick = onClick,
                role = Role.Tab,
                overlayShape = ChipPressShape,
            )
            .semantics { this.selected = selected } // a11y
            .padding(vertical = 6.dp)
            .background(container, RoundedCornerShape(50)) // fully rounded
            .height(FlexV3.chipHeight)
            .padding(
                start = if (option.icon3d != null) 10.dp else 14.dp,
                end = 14.dp,
            ),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The 20dp icon plus a 6dp gap sits before the label only when icon3d is non-null.
        if (option.icon3d != null) {
            Icon3D(option.icon3d, size = 20.dp)
            Spacer(Modifier.width(6.dp))
        }
        Text(
            text = option.label,
            style = FlexV3.pillLabel,
            color = content,
            maxLines = 1,
        )
        // A null count hides both the spacer and the number. A count of 0 still shows "0", drawn
        // in medium weight at 70% of the current content colour.
        if (option.count != null) {
            Spacer(Modifier.width(4.dp))
            Text(
                text = option.count.toString(),
                style = FlexV3.pillLabel.withTabularNumbers().copy(fontWeight = FontWeight.Medium),
                color = content.copy(alpha = 0.7f),
                maxLines = 1,
            )
        }
    }
}

/**
 * The preview shows a solid pill, a grey pill and a disabled grey pill side by side inside the
 * theme.
 */
@FlexPreviews
@Composable
private fun FlexPillsPreview() {
    FlexTheme {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            FlexPillButton(text = "ADD TO JAR", onClick = {}, style = FlexPillStyle.Solid)
            FlexPillButton(text = "REGISTER", onClick = {}, style = FlexPillStyle.Grey)
            FlexPillButton(text = "SKIP", onClick = {}, style = FlexPillStyle.Grey, enabled = false)
        }
    }
}
