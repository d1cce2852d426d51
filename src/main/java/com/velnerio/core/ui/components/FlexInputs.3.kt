package com.velnerio.core.ui.components

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.flow.collectLatest

// Private helper that keeps an input field in view when the soft keyboard opens.
@Composable
private fun imeBringIntoView(external: BringIntoViewRequester, focused: Boolean): Modifier {
    val selfRequester = remember { BringIntoViewRequester() }
    // Read through updated state so the running effect calls the newest requester without
    // restarting when the caller passes a different one.
    val latestRequester by rememberUpdatedState(external)
    val ime = WindowInsets.ime
    val density = LocalDensity.current

    LaunchedEffect(focused) {
        // Losing focus restarts the effect and stops watching the keyboard.
        if (!focused) return@LaunchedEffect
        // Re-run whenever the keyboard height changes while the field is focused.
        snapshotFlow { ime.getBottom(density) }
            .collectLatest { bottom ->
                if (bottom > 0) {
                    // Any unfinished scroll is cancelled if the keyboard height changes again; the
                    // field scrolls first, then the caller's target.
                    selfRequester.bringIntoView()
                    latestRequester.bringIntoView()
                }
            }
    }

    return Modifier.bringIntoViewRequester(selfRequester)
}
