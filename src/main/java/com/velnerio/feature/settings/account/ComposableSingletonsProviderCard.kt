/*
 * Provides a stored indeterminate linear progress bar for the provider card, used as
 * AnimatedVisibility content.
 */
package com.velnerio.feature.settings.account

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import com.velnerio.core.ui.theme.FlexColors
import com.velnerio.core.ui.theme.FlexShapeTokens
import com.velnerio.core.ui.theme.FlexV3

/**
 * 공급사 카드의 `AnimatedVisibility` 안에 보이는 진행 표시줄(비율 없는 indeterminate 형태).
 */
internal object ComposableSingletonsProviderCard {
    /**
     * Padding comes before height, so the 4dp height and the pill clip apply only to the bar
     * itself. That makes the slot 16dp tall (4 + 4 + 8), and the side padding matches the card
     * content.
     */
    @JvmField
    val progressBar: @Composable AnimatedVisibilityScope.() -> Unit = {
        LinearProgressIndicator(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = FlexV3.cardPadding, top = 4.dp, end = FlexV3.cardPadding, bottom = 8.dp)
                .height(4.dp)
                .clip(FlexShapeTokens.pill),
            color = FlexColors.blue500,
            trackColor = FlexColors.blue50,
        )
    }
}
