/*
 * A shared page frame for the account screens. One scroll state drives both the column and the
 * collapsing-title state, so the top bar's divider and small title react to the same scrolling
 * that moves the large title away. The content sits inside a Scaffold that uses system-bar insets,
 * is limited to the content's maximum width and is padded by the screen gutter.
 */
package com.velnerio.feature.account.common

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.velnerio.core.ui.components.FlexPageTitle
import com.velnerio.core.ui.components.FlexSnackbarHost
import com.velnerio.core.ui.components.FlexTopBar
import com.velnerio.core.ui.components.FlexWindowInsets
import com.velnerio.core.ui.components.contentMaxWidth
import com.velnerio.core.ui.components.rememberCollapsingTitleState
import com.velnerio.core.ui.theme.FlexColors
import com.velnerio.core.ui.theme.FlexV3

/**
 * The scrolling page of the account screens: a top bar whose title shows once the large
 * [title] has scrolled away, an optional [subtitle] under it, the cards in [content], and an
 * optional [bottomBar]. [onBack] null draws no back button.
 */
@Composable
fun AccountPage(
    title: String,
    onBack: (() -> Unit)?,
    snackbarHostState: SnackbarHostState? = null,
    subtitle: String? = null,
    bottomBar: @Composable () -> Unit = {},
    content: @Composable ColumnScope.() -> Unit,
) {
    // This state must be the same instance that the column scrolls with, or the collapsing title
    // would never see the scroll.
    val scroll = rememberScrollState()
    val collapsing = rememberCollapsingTitleState(scroll)
    // The column pads by the Scaffold's insets and then consumes them, so content inside does not
    // apply the system-bar insets a second time. A snackbar host is drawn only when a state is
    // passed.
    Scaffold(
        topBar = {
            FlexTopBar(
                title = title,
                onBack = onBack,
                containerColor = FlexColors.grey100,
                showDivider = collapsing.isScrolled,
                titleVisible = collapsing.isCollapsed,
            )
        },
        bottomBar = bottomBar,
        snackbarHost = { snackbarHostState?.let { FlexSnackbarHost(it) } },
        containerColor = FlexColors.grey100,
        contentWindowInsets = FlexWindowInsets.systemBars,
    ) { inner ->
        Column(
            modifier = Modifier.fillMaxSize().padding(inner).consumeWindowInsets(inner).verticalScroll(scroll)
                .contentMaxWidth().padding(horizontal = FlexV3.screenGutter).padding(bottom = 32.dp),
            verticalArrangement = Arrangement.spacedBy(FlexV3.cardGap),
            horizontalAlignment = Alignment.Start,
        ) {
            // Being the first child of the scrolling column, the large title scrolls away, and
            // that is when the bar's own title appears. The extra horizontal padding moves it from
            // the screen gutter to the text gutter; coerceAtLeast keeps it at zero or more.
            FlexPageTitle(
                title = title,
                subtitle = subtitle,
                horizontalPadding = (FlexV3.textGutter - FlexV3.screenGutter).coerceAtLeast(0.dp),
            )
            // content runs in the column's ColumnScope, so each card gets the cardGap spacing from
            // the title and from the other cards.
            content()
        }
    }
}
