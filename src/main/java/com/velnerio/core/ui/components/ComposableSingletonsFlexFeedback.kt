/*
 * Holds three composable lambdas for content slots. Two take a String with an AnimatedContentScope
 * receiver that their bodies never use, and draw it as centered Text: one in bodyMedium and
 * grey600, one in titleMedium and grey900 with a polite live region. The third passes SnackbarData
 * to FlexSnackbar.
 */
package com.velnerio.core.ui.components

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarData
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import com.velnerio.core.ui.theme.FlexColors

internal object `ComposableSingletons$FlexFeedbackKt` {
    /**
     * This body-style text has no semantics modifier, so unlike the title lambda below, a change
     * to its text is not marked as a live region for accessibility services.
     */
    internal val `lambda$28225994`: @Composable AnimatedContentScope.(String) -> Unit =
            { text ->
                    Text(
                        text = text,
                        style = MaterialTheme.typography.bodyMedium,
                        color = FlexColors.grey600,
                        textAlign = TextAlign.Center
                    )
            }

    // Title text announced politely to accessibility services when it changes.
    internal val `lambda$_1554406843`: @Composable AnimatedContentScope.(String) -> Unit =
            { text ->
                    Text(
                        text = text,
                        style = MaterialTheme.typography.titleMedium,
                        color = FlexColors.grey900,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.semantics(properties = {
                            liveRegion = LiveRegionMode.Polite
                        })
                    )
            }

    /**
     * Forwards the SnackbarData unchanged and gives FlexSnackbar no other arguments, so any
     * styling or actions are left to FlexSnackbar itself.
     */
    internal val `lambda$_1423057665`: @Composable (SnackbarData) -> Unit =
            { data ->
                    FlexSnackbar(
                        data = data
                    )
            }
}
