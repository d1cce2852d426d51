/*
 * Holds two composable lambdas for the account settings sections. Each is created once as a field
 * of the object and can be passed wherever a matching content slot is expected. The check icon
 * needs an AnimatedVisibilityScope receiver, so it fits AnimatedVisibility content. The privacy
 * content needs a ColumnScope receiver: it draws a plain menu row, then one bulleted text line for
 * each entry of PrivacyLines.
 */
package com.velnerio.feature.settings.account

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.velnerio.core.ui.components.FlexIcons
import com.velnerio.core.ui.components.FlexMenuRow
import com.velnerio.core.ui.components.FlexRowIconStyle
import com.velnerio.core.ui.theme.FlexColors
import com.velnerio.core.ui.theme.FlexV3
import com.velnerio.feature.settings.common.SettingsRowIcons

/**
 * 계정 화면 섹션에서 쓰는 정적 `@Composable` 람다들.
 */
internal object ComposableSingletonsAccountSections {
    /**
     * A 15dp white check with a null contentDescription, so accessibility services skip it as
     * decoration.
     */
    @JvmField
    val checkIcon: @Composable AnimatedVisibilityScope.() -> Unit = {
        Icon(
            imageVector = FlexIcons.check,
            contentDescription = null,
            modifier = Modifier.size(15.dp),
            tint = FlexColors.white,
        )
    }

    /**
     * The header row and the padded column of lines stack vertically in the caller's Column.
     */
    @JvmField
    val privacyGroupContent: @Composable ColumnScope.() -> Unit = {
        FlexMenuRow(
            "키와 기록은 이 휴대폰에만 저장돼요",
            null,
            icon3d = SettingsRowIcons.Privacy,
            iconStyle = FlexRowIconStyle.Plain,
        )
        Column(
            modifier = Modifier.padding(
                start = FlexV3.cardPadding,
                top = 2.dp,
                end = FlexV3.cardPadding,
                bottom = 10.dp,
            ),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // If PrivacyLines is empty, only the header row and the column's padding remain.
            PrivacyLines.forEach { line ->
                Row(verticalAlignment = Alignment.Top) {
                    // The 4dp dot sits 9dp down, so its center is 11dp below the row top and lines
                    // up with the first text line. Alignment.Top keeps it there when the text
                    // wraps.
                    Box(
                        modifier = Modifier
                            .padding(top = 9.dp)
                            .size(4.dp)
                            .background(FlexColors.grey400, CircleShape),
                    )
                    // Keeps a fixed 10dp gap between the dot and the text.
                    Spacer(Modifier.width(10.dp))
                    // weight(1f) gives the text the rest of the row width, so long lines wrap
                    // instead of overflowing.
                    Text(
                        line,
                        modifier = Modifier.weight(1f),
                        color = FlexColors.grey600,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
        }
    }
}
