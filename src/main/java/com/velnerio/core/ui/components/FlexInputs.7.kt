package com.velnerio.core.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandHorizontally
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.shrinkHorizontally
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.velnerio.core.ui.theme.FlexColors
import com.velnerio.core.ui.theme.FlexMotion
import com.velnerio.core.ui.theme.FlexShapeTokens

@Composable
private fun <T> FlowRowScope.selectableChipGroupContent(
    items: List<T>,
    selected: Set<T>,
    label: (T) -> String,
    multiSelect: Boolean,
    onToggle: (T) -> Unit,
    enabled: Boolean,
    large: Boolean,
) {
    // Selection is matched by equality. Duplicate items render separate chips that toggle the same
    // value and show the same state.
    items.forEach { item ->
        val isSelected = item in selected
        FlexChip(
            text = label(item),
            selected = isSelected,
            // In single-select mode a selected chip cannot be toggled off.
            onClick = { if (multiSelect || !isSelected) onToggle(item) },
            enabled = enabled,
            role = if (multiSelect) Role.Checkbox else Role.RadioButton,
            large = large,
        )
    }
}

@Composable
private fun FlexChip(
    text: String,
    selected: Boolean,
    onClick: () -> Unit,
    enabled: Boolean,
    role: Role,
    large: Boolean,
) {
    val backgroundColor by animateColorAsState(
        targetValue = if (selected) FlexColors.Blue50 else FlexColors.Grey100,
        animationSpec = tween(150),
        label = "chipBg",
    )
    // Disabled takes precedence over selected for the content color. The background still turns
    // blue for a disabled selected chip.
    val contentColor by animateColorAsState(
        targetValue = if (!enabled) FlexColors.Grey400 else if (selected) FlexColors.Blue600 else FlexColors.Grey700,
        animationSpec = tween(150),
        label = "chipContent",
    )
    // The clickable modifier comes first, so the background, minimum height and padding all fall
    // inside the tappable area.
    val outerModifier = Modifier.flexClickable(
        onClick,
        true,
        enabled,
        FlexShapeTokens.Pill,
        role = role,
    )
    Row(
        modifier = outerModifier
            .semantics { this.selected = selected }
            .background(backgroundColor)
            .heightIn(min = if (large) 48.dp else 40.dp)
            .padding(horizontal = if (large) 18.dp else 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The spacer sits inside the animated block so the 4dp gap collapses with the check icon.
        // The fade-out (100ms) is shorter than the shrink (150ms), so the icon is gone before the
        // width finishes closing.
        AnimatedVisibility(
            visible = selected,
            enter = expandHorizontally(tween(150)) + fadeIn(tween(150)) +
                scaleIn(FlexMotion.popSpring(), initialScale = 0.5f),
            exit = shrinkHorizontally(tween(150)) + fadeOut(tween(100)),
            label = "chipCheck",
        ) {
            Row {
                // The description is null because the selected semantics already report the
                // checked state.
                Icon(
                    imageVector = FlexIcons.Check,
                    contentDescription = null,
                    tint = contentColor,
                    modifier = Modifier.size(if (large) 18.dp else 16.dp),
                )
                Spacer(Modifier.width(4.dp))
            }
        }
        // Text stays on one line, so long labels are ellipsized.
        Text(
            text = text,
            style = if (large) MaterialTheme.typography.titleSmall else MaterialTheme.typography.labelLarge,
            color = contentColor,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
