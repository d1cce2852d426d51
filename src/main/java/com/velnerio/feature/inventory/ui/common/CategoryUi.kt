/*
 * Maps each inventory category to a color triple and a drawable. On top of that it builds a
 * colored dot, a read-only chip and two horizontally scrolling pill selectors. CategoryTabs puts a
 * null "all" option first and shows counts supplied by the caller. CategoryPicker lists real
 * categories minus an exclusion set and shows no counts. Both draw each option with the private
 * CategoryPill, which animates its colors on selection. Selection state stays with the caller: the
 * selectors only call onSelect, after a tick haptic, when a pill that is not already selected is
 * tapped.
 */
package com.velnerio.feature.inventory.ui.common

import androidx.annotation.DrawableRes
import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.velnerio.core.ui.components.FlexImages
import com.velnerio.core.ui.components.flexClickable
import com.velnerio.core.ui.components.performTickHaptic
import com.velnerio.core.ui.theme.FlexColors
import com.velnerio.core.ui.theme.FlexMotion
import com.velnerio.core.ui.theme.FlexShapeTokens
import com.velnerio.core.ui.theme.withTabularNumbers
import com.velnerio.feature.inventory.model.InventoryCategory

/**
 * A `when` used as an expression over the enum must be exhaustive, so a new category won't compile
 * until it gets colors here and an icon below.
 */
internal val InventoryCategory.colors: CategoryColors
    get() = when (this) {
        InventoryCategory.COFFEE -> CategoryColors(FlexColors.orange500, FlexColors.orange50, FlexColors.orange600)
        InventoryCategory.FOOD -> CategoryColors(FlexColors.green500, FlexColors.green50, FlexColors.green600)
        InventoryCategory.LIQUOR -> CategoryColors(FlexColors.purple500, FlexColors.purple50, FlexColors.purple600)
        InventoryCategory.OTHER -> CategoryColors(FlexColors.grey500, FlexColors.grey100, FlexColors.grey700)
    }

internal val InventoryCategory.icon3d: Int
    @DrawableRes get() = when (this) {
        InventoryCategory.COFFEE -> FlexImages.flatCoffee
        InventoryCategory.FOOD -> FlexImages.flatFood
        InventoryCategory.LIQUOR -> FlexImages.flatLiquor
        InventoryCategory.OTHER -> FlexImages.flatEtc
    }

@Composable
internal fun CategoryDot(
    category: InventoryCategory,
    modifier: Modifier = Modifier,
    size: Dp = 8.dp,
) {
    // The Box has no content. It is sized first and then filled with CircleShape, so it draws a
    // circle whose diameter is `size`. The caller's modifier comes before both.
    Box(
        modifier = modifier
            .size(size)
            .background(category.colors.dot, CircleShape),
    )
}

@Composable
internal fun CategoryChip(
    category: InventoryCategory,
    modifier: Modifier = Modifier,
) {
    // Read once so the background and the text take their colors from the same triple.
    val colors = category.colors
    Row(
        modifier = modifier
            .background(colors.container, FlexShapeTokens.pill)
            .padding(horizontal = 8.dp, vertical = 3.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A 6.dp dot, smaller than the 8.dp default, to match the smaller labelMedium text of the
        // chip.
        CategoryDot(category, size = 6.dp)
        Spacer(Modifier.width(4.dp))
        Text(category.label, style = MaterialTheme.typography.labelMedium, color = colors.content, maxLines = 1)
    }
}

/**
 * "전체" + enum 카테고리 그룹을 한 번에. [selected] null = 전체.
 */
@Composable
internal fun CategoryTabs(
    selected: InventoryCategory?,
    countOf: (InventoryCategory?) -> Int?,
    onSelect: (InventoryCategory?) -> Unit,
    modifier: Modifier = Modifier,
    containerColor: Color = FlexColors.white,
) {
    // Read here during composition because the onClick lambdas run outside composition, where
    // `.current` can't be read.
    val feedback = LocalHapticFeedback.current
    Row(
        modifier = modifier
            .fillMaxWidth()
            .selectableGroup()
            .horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The null option comes first, so the "전체" pill leads; the rest follow the enum's
        // declaration order. countOf(null) supplies the total, and a null count from countOf hides
        // that pill's number.
        val options = buildList {
            add(null)
            addAll(InventoryCategory.entries)
        }
        // When `selected` is null, only the "전체" pill compares equal, so it is the highlighted
        // one.
        options.forEach { option ->
            val isSelected = option == selected
            CategoryPill(
                label = option?.label ?: "전체",
                count = countOf(option),
                category = option,
                selected = isSelected,
                containerColor = containerColor,
                onClick = {
                    if (!isSelected) {
                        // Tapping the pill that is already selected does nothing, so onSelect
                        // never receives the current value and no haptic fires.
                        feedback.performTickHaptic()
                        onSelect(option)
                    }
                },
            )
        }
    }
}

/**
 * "전체" 없이 카테고리만 고르는 선택기 ([CategoryTabs]와 같은 필 룩).
 *
 * [exclude]에 든 카테고리는 보이지 않는다.
 */
@Composable
internal fun CategoryPicker(
    selected: InventoryCategory?,
    onSelect: (InventoryCategory) -> Unit,
    modifier: Modifier = Modifier,
    exclude: Set<InventoryCategory> = emptySet(),
    containerColor: Color = FlexColors.grey100,
) {
    val feedback = LocalHapticFeedback.current
    Row(
        modifier = modifier
            .fillMaxWidth()
            .selectableGroup()
            .horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // If `selected` is in `exclude`, or is null, no pill is highlighted. If `exclude` holds
        // every entry, the row is empty.
        InventoryCategory.entries.filter { it !in exclude }.forEach { option ->
            val isSelected = option == selected
            CategoryPill(
                label = option.label,
                count = null,
                category = option,
                selected = isSelected,
                containerColor = containerColor,
                onClick = {
                    if (!isSelected) {
                        feedback.performTickHaptic()
                        onSelect(option)
                    }
                },
            )
        }
    }
}

@Composable
private fun CategoryPill(
    label: String,
    count: Int?,
    category: InventoryCategory?,
    selected: Boolean,
    containerColor: Color,
    onClick: () -> Unit,
) {
    // Background moves toward grey900 when selected, and otherwise back to the caller's
    // containerColor, using the shared state tween.
    val container by animateColorAsState(
        targetValue = if (selected) FlexColors.grey900 else containerColor,
        animationSpec = FlexMotion.stateTween(),
        label = "category-pill-bg",
    )
    val content by animateColorAsState(
        targetValue = if (selected) FlexColors.white else FlexColors.grey700,
        animationSpec = FlexMotion.stateTween(),
        label = "category-pill-fg",
    )
    // For example, label "A" with count 3 gives "A 3건". A count of 0 is still appended; only null
    // leaves the bare label.
    val pillDescription = if (count == null) label else "$label ${count}건"
    // The click and semantics modifiers come before the background, height and padding, so the tap
    // target covers the whole padded pill, which is at least 44.dp tall.
    Row(
        modifier = Modifier
            .semantics {
                // `this.` is required because the `selected` parameter shadows the semantics
                // property of the same name.
                this.selected = selected
                contentDescription = pillDescription
            }
            .flexClickable(onClick = onClick, shape = FlexShapeTokens.pill, role = Role.Tab)
            .background(container, FlexShapeTokens.pill)
            .heightIn(min = 44.dp)
            .padding(horizontal = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Only the null "전체" option has no category, so it is drawn without a dot.
        if (category != null) {
            CategoryDot(category, size = 8.dp)
            Spacer(Modifier.width(6.dp))
        }
        Text(label, style = MaterialTheme.typography.labelLarge, color = content, maxLines = 1)
        if (count != null) {
            Spacer(Modifier.width(5.dp))
            // Tabular numbers give each digit the same width. This color switches at once rather
            // than animating like the label's color: grey300 on the dark selected background,
            // grey500 otherwise.
            Text(
                text = "$count",
                style = MaterialTheme.typography.labelLarge.withTabularNumbers(),
                color = if (selected) FlexColors.grey300 else FlexColors.grey500,
                maxLines = 1,
            )
        }
    }
}
