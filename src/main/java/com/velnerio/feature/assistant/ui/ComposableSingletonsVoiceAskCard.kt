package com.velnerio.feature.assistant.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.velnerio.core.ui.theme.FlexColors
import com.velnerio.core.ui.theme.caption

/**
 * These are shared lambda instances. AnimatedContent calls exampleText with the phrase it is
 * currently targeting, so each change of example animates from the old text to the new one.
 */
object ComposableSingletonsVoiceAskCard {
    // AnimatedContent body showing one example phrase on a single, ellipsized line.
    internal val exampleText: @Composable AnimatedContentScope.(String) -> Unit = { example ->
        Text(example, color = FlexColors.grey500, overflow = TextOverflow.Ellipsis, maxLines = 1, style = MaterialTheme.typography.caption)
    }

    // A VoiceAskCard with a no-op click handler and 20dp padding.
    internal val cardPreview: @Composable () -> Unit = {
        VoiceAskCard({}, Modifier.padding(20.dp))
    }
}
