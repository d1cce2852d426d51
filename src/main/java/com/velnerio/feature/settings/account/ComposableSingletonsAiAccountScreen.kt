package com.velnerio.feature.settings.account

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

import com.velnerio.core.ui.components.FlexImages
import com.velnerio.core.ui.components.Icon3D

/**
 * AI 계정 화면에 보이는 3D AI 아이콘 람다.
 */
internal object ComposableSingletonsAiAccountScreen {
    /**
     * A single shared lambda instance, so each use passes the same content.
     */
    @JvmField
    val flatAiIcon: @Composable () -> Unit = {
        Icon3D(FlexImages.flatAi, size = 56.dp)
    }
}
