package com.velnerio.app.home

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.velnerio.core.ui.navigation.LocalFlexTabNavigator

/**
 * Returns a function that opens an in-app destination. When a tab navigator is provided and has a
 * tab with the given key, that tab is selected; otherwise it falls back to [open] with the fallback route.
 */
@Composable
fun rememberTabLink(open: (Any) -> Unit): (String, Any) -> Unit {
    val tabs = LocalFlexTabNavigator.current
    // Keyed on tabs and open, so a new navigator or callback rebuilds the link instead of reusing
    // a stale one.
    return remember<(String, Any) -> Unit>(tabs, open) {
        { tabKey, fallbackRoute ->
            val tab = tabs?.tabs?.firstOrNull { it.key == tabKey }
            // If tab keys repeat, the first match wins.
            if (tabs != null && tab != null) tabs.select(tab) else open(fallbackRoute)
        }
    }
}
