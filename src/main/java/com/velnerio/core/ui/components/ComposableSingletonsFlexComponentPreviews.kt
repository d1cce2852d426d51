/*
 * Keeps preview content for the flex components as lambda values in one object, so each is built
 * once and can be passed on as a slot. The two RowScope action lambdas fill the actions slot of
 * the top bars that topBarsPreview stacks in a column above a large title.
 */
package com.velnerio.core.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.DeleteOutline
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material.icons.rounded.Share
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.velnerio.core.ui.theme.FlexColors

// Composable preview content for the flex components: the top bar action
// lambdas, the settings action, and the column of top bar variants.
object ComposableSingletonsFlexComponentPreviews {

    /**
     * Takes RowScope as receiver so the buttons can be placed in a top bar's actions row, and the
     * empty onClick lambdas make them inert.
     */
    val topBarActions: @Composable RowScope.() -> Unit = {
        FlexIconButton(icon = Icons.Rounded.Share, contentDescription = "공유", onClick = {})
        FlexIconButton(icon = Icons.Rounded.DeleteOutline, contentDescription = "삭제", onClick = {})
    }


    val settingsAction: @Composable RowScope.() -> Unit = {
        FlexIconButton(icon = Icons.Rounded.Settings, contentDescription = "설정", onClick = {})
    }


    val topBarsPreview: @Composable () -> Unit = {
        Column(modifier = Modifier) {
            // This variant sets the back handler, white container and two-button actions. The
            // later variants each leave out some of these arguments, so those take their defaults.
            FlexTopBar(title = "계약 상세", subtitle = "2026년 11월 10일 (화)", onBack = {}, containerColor = FlexColors.white, actions = topBarActions)
            Spacer(Modifier.height(8.dp))
            FlexTopBar(title = "FLEX HELPER", centerTitle = true, actions = settingsAction)
            Spacer(Modifier.height(8.dp))
            FlexTopBar(title = "재고 관리", onBack = {}, showDivider = false)
            // The 20.dp horizontal padding applies only to the large title, not to the top bars
            // above it.
            Box(modifier = Modifier.padding(horizontal = 20.dp), contentAlignment = Alignment.TopStart) {
                LargeTitle(text = "재고 관리", subtitle = "이번 달 12건 · 1,240,000원")
            }
        }
    }

}
