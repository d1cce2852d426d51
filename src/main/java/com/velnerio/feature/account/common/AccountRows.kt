/*
 * Settings-style rows for the account screens. CheckRow draws its own check box and makes the
 * whole row a single toggleable element with the checkbox role, so a tap anywhere on the row flips
 * it and accessibility services read it as one checkbox. SwitchRow only forwards to
 * ExportSwitchRow, so these screens and the export sheet draw the same switch row.
 */
package com.velnerio.feature.account.common

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.velnerio.core.export.ExportSwitchRow
import com.velnerio.core.ui.components.FlexIcons
import com.velnerio.core.ui.theme.FlexColors

/** A row with a check box: [label], an optional [supporting] line; the whole row toggles. */
@Composable
fun CheckRow(
    label: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    supporting: String? = null,
    spaced: Boolean = false,
    enabled: Boolean = true,
) {
    // toggleable comes before heightIn and padding, so the touch area covers the padded row of at
    // least 48dp. When enabled is false the row ignores taps and only the label turns grey.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .toggleable(value = checked, enabled = enabled, role = Role.Checkbox, onValueChange = onCheckedChange)
            .heightIn(min = 48.dp)
            .padding(vertical = if (spaced) 12.dp else 8.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The fill and the border share one shape, so the blue fill lines up with the outline when
        // the box is checked.
        val shape = RoundedCornerShape(6.dp)
        Box(
            modifier = Modifier
                .size(22.dp)
                .background(if (checked) FlexColors.blue500 else Color.Transparent, shape)
                .border(2.dp, if (checked) FlexColors.blue500 else FlexColors.grey300, shape),
            contentAlignment = Alignment.Center,
        ) {
            // The icon has no description because the toggleable row already announces its checked
            // state.
            if (checked) Icon(FlexIcons.check, contentDescription = null, tint = FlexColors.white, modifier = Modifier.size(14.dp))
        }
        // Weight 1f gives the text all the width the box leaves, so long labels wrap instead of
        // pushing the row wider.
        Column(Modifier.weight(1f)) {
            Text(
                label,
                style = if (spaced) MaterialTheme.typography.titleMedium else MaterialTheme.typography.bodyLarge,
                color = if (enabled) FlexColors.grey900 else FlexColors.grey500,
            )
            // With no supporting text the column holds a single line.
            if (supporting != null) {
                Text(supporting, style = MaterialTheme.typography.bodySmall, color = FlexColors.grey500)
            }
        }
    }
}

/** A switch row; the same row as the export sheet's [ExportSwitchRow]. */
@Composable
fun SwitchRow(
    title: String,
    on: Boolean,
    onToggle: (Boolean) -> Unit,
    description: String? = null,
    enabled: Boolean = true,
    modifier: Modifier = Modifier,
) {
    // The arguments are passed by position in ExportSwitchRow's order, with modifier before
    // description and enabled, which differs from this function's own parameter order. Changing
    // either signature means checking this call.
    ExportSwitchRow(title, on, onToggle, modifier, description, enabled)
}
