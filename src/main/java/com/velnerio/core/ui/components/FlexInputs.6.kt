package com.velnerio.core.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Cancel
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.velnerio.core.ui.theme.FlexColors
import com.velnerio.core.ui.theme.FlexMotion
import com.velnerio.core.ui.theme.FlexShapeTokens

// Decoration of the search field: search icon, placeholder, the inner text field and
// an animated clear button.
@Composable
private fun searchFieldDecoration(
    containerColor: Color,
    borderColor: State<Color>,
    query: String,
    enabled: Boolean,
    placeholder: String,
    placeholderStyle: TextStyle,
    clearDescription: String,
    onQueryChange: (String) -> Unit,
    innerTextField: @Composable () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 50.dp)
            .background(containerColor, FlexShapeTokens.field)
            .border(1.dp, borderColor.value, FlexShapeTokens.field)
            .padding(start = 14.dp, end = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = Icons.Rounded.Search,
            contentDescription = null,
            modifier = Modifier.size(22.dp),
            tint = FlexColors.grey500,
        )
        Spacer(Modifier.width(10.dp))
        // The placeholder is drawn under the inner text field while the query is empty.
        Box(
            modifier = Modifier
                .weight(1f)
                .padding(vertical = 13.dp),
            contentAlignment = Alignment.CenterStart,
        ) {
            if (query.isEmpty()) {
                Text(
                    text = placeholder,
                    color = FlexColors.grey400,
                    style = placeholderStyle,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // The inner text field comes after the placeholder in the same `Box`, so it draws on
            // top of it at the same start position.
            innerTextField()
        }
        // A disabled field never shows the clear button, so its query cannot be cleared from here.
        AnimatedVisibility(
            visible = query.isNotEmpty() && enabled,
            enter = fadeIn(tween(150)) + scaleIn(FlexMotion.popSpring(), initialScale = 0.6f),
            exit = fadeOut(tween(120)) + scaleOut(tween(120), targetScale = 0.6f),
            label = "searchClear",
        ) {
            // Stable lambda (rememberable because its only capture is the stable
            // `onQueryChange`) so the button's `onClick` identity survives recomposition.
            val clearQuery = remember(onQueryChange) { { onQueryChange("") } }
            FlexIconButton(
                icon = Icons.Rounded.Cancel,
                contentDescription = clearDescription,
                onClick = clearQuery,
                tint = FlexColors.grey400,
                iconSize = 20.dp,
            )
        }
        // With the clear button hidden, this spacer plus the 4.dp end padding gives 14.dp on the
        // right, matching the 14.dp start padding. When the button shows, it fills that space
        // itself.
        if (query.isEmpty() || !enabled) Spacer(Modifier.width(10.dp))
    }
}

@Composable
// Toggle chips laid out in a wrapping row. `multiSelect = false` turns the group into a
// single-choice group (`selectableGroup`).
fun <T> SelectableChipGroup(
    options: List<T>,
    selected: Set<T>,
    onToggle: (T) -> Unit,
    label: (T) -> String,
    modifier: Modifier = Modifier,
    multiSelect: Boolean = true,
    enabled: Boolean = true,
    large: Boolean = false,
) {
    // Only the single-choice group is a selectable container; a multi-select group's
    // chips are independent toggle buttons, not items of a group.
    val groupModifier = if (multiSelect) modifier else modifier.selectableGroup()
    FlowRow(
        modifier = groupModifier,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // An empty `options` list renders an empty row.
        options.forEach { option ->
            val isSelected = selected.contains(option)
            val chipLabel = label(option)
            FlexChip(
                label = chipLabel,
                selected = isSelected,
                onClick = { onToggle(option) },
                role = if (multiSelect) ChipRole.Toggle else ChipRole.RadioOption,
                modifier = Modifier.semantics {
                    when {
                        // Single-choice chips expose `selected` semantics. Multi-select chips
                        // expose an "on"/"off" state description instead.
                        !multiSelect -> this.selected = isSelected
                        isSelected -> stateDescription = "on"
                        else -> stateDescription = "off"
                    }
                    // The semantics are marked disabled when `enabled` is false.
                    if (!enabled) disabled()
                },
                enabled = enabled,
                large = large,
            )
        }
    }
}
