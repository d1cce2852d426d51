/*
 * Holds one reusable composable lambda that draws a menu row with no click action, telling the
 * user that a shared key set by the administrator is used and that their usage is recorded.
 */
package com.velnerio.feature.account.ai

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.velnerio.core.ui.components.FlexImages
import com.velnerio.core.ui.components.FlexMenuRow
import com.velnerio.core.ui.components.FlexRowIconStyle

internal object ComposableSingletonsServerAiScreenKt {
    internal val sharedKeyInfoRow: @Composable ColumnScope.() -> Unit = {
        FlexMenuRow(
            title = "관리자가 넣은 공용 키를 써요",
            onClick = null,
            subtitle = "키는 가게 서버에만 있어요. 내가 쓴 만큼 기록돼요.",
            icon3d = FlexImages.flatKey,
            iconStyle = FlexRowIconStyle.Plain,
            subtitleMaxLines = 2,
        )
    }
}
