/*
 * Shared icon slots for the record table: two composable lambdas that draw an add icon and a
 * drive-file-move icon at 20 dp, tinted blue500, with no content description.
 */
package com.velnerio.feature.inventory.ui.editor

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.DriveFileMove
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.velnerio.core.ui.theme.FlexColors

internal object RecordTableIcons {
    /**
     * A null content description leaves the icon unannounced by accessibility services, so any
     * spoken label must come from the surrounding element.
     */
    val addIcon: @Composable () -> Unit = {
        Icon(
            Icons.Rounded.Add,
            null,
            Modifier.size(20.dp),
            FlexColors.blue500,
        )
    }
    val driveFileMoveIcon: @Composable () -> Unit = {
        Icon(
            Icons.AutoMirrored.Rounded.DriveFileMove,
            null,
            Modifier.size(20.dp),
            FlexColors.blue500,
        )
    }
}
