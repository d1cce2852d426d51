/*
 * Keeps one composable lambda in an object. This is the AnimatedContent body that renders the
 * String each step passes to it.
 */
package com.velnerio.feature.assistant.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.velnerio.core.ui.theme.FlexColors
import com.velnerio.core.ui.theme.rowSubtitle

/**
 * Because the lambda lives in a val on an object, callers always get the same instance instead of
 * building a new lambda on each composition.
 */
object ComposableSingletonsAssistantPanelContent {
    // AnimatedContent body showing the current step text, at most two lines.
    internal val stepText: @Composable AnimatedContentScope.(String) -> Unit = { step ->
        Text(step, color = FlexColors.grey600, maxLines = 2, style = MaterialTheme.typography.rowSubtitle)
    }
}
