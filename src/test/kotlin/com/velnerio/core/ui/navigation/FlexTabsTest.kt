package com.velnerio.core.ui.navigation

import android.app.Application
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.velnerio.core.ui.components.FlexAppTabs
import com.velnerio.core.ui.components.FlexTab
import com.velnerio.core.ui.components.FlexTabPage
import com.velnerio.core.ui.theme.FlexTheme
import kotlinx.coroutines.flow.MutableSharedFlow
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class FlexTabsTest {
    @get:Rule
    val compose = createComposeRule()

    private class Navigator : FlexTabNavigator {
        val selected = mutableListOf<String>()
        override val reselects = MutableSharedFlow<String>()
        override val tabs = FlexAppTabs.standard
        override val showBottomBar = true
        override fun select(tab: FlexTab) { selected += tab.key }
        override fun reselect(tab: FlexTab) {}
    }

    /** A tab page inside a tab root draws the bottom bar, and a tap selects that tab. */
    @Test
    fun tabPageInTabRootDrawsTheBottomBar() {
        val navigator = Navigator()
        compose.setContent {
            FlexTheme {
                CompositionLocalProvider(LocalFlexTabNavigator provides navigator) {
                    FlexTabRoot(FlexAppTabs.HOME) {
                        FlexTabPage(title = "오늘", snackbarHostState = SnackbarHostState()) { Text("본문") }
                    }
                }
            }
        }

        compose.onNodeWithText("재고").performClick()

        assertEquals(listOf(FlexAppTabs.INVENTORY), navigator.selected)
    }

    /** OnServerRefresh skips the first composition and runs once per signal change. */
    @Test
    fun serverRefreshRunsOnSignalChangesOnly() {
        val signal = mutableIntStateOf(0)
        val seen = mutableListOf<Int>()
        compose.setContent {
            CompositionLocalProvider(LocalServerRefresh provides signal.intValue) {
                OnServerRefresh { seen += it }
            }
        }
        compose.waitForIdle()
        assertEquals(emptyList<Int>(), seen)

        signal.intValue = 1
        compose.waitForIdle()

        assertEquals(listOf(1), seen)
    }
}
