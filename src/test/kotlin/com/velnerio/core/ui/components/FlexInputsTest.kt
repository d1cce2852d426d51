package com.velnerio.core.ui.components

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.velnerio.core.ui.theme.FlexTheme
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class FlexInputsTest {
    @get:Rule
    val compose = createComposeRule()

    @Test
    fun segmentedTabsSelectTheTappedOption() {
        var selected = 0
        compose.setContent {
            FlexTheme {
                var index by remember { mutableIntStateOf(0) }
                SegmentedTabs(options = listOf("목록", "달력"), selectedIndex = index, onSelect = { index = it; selected = it })
            }
        }

        compose.onNodeWithText("달력").performClick()

        compose.onNodeWithText("달력").assertIsSelected()
        assertEquals(1, selected)
    }

    /** A single-choice chip group never empties: tapping the selected chip keeps it. */
    @Test
    fun singleChoiceChipGroupKeepsOneSelected() {
        var picked = setOf("A")
        compose.setContent {
            FlexTheme {
                var selection by remember { mutableStateOf(setOf("A")) }
                SelectableChipGroup(
                    options = listOf("A", "B"),
                    selected = selection,
                    onToggle = { selection = setOf(it); picked = selection },
                    label = { it },
                    multiSelect = false,
                )
            }
        }

        compose.onNodeWithText("A").performClick()
        compose.onNodeWithText("B").performClick()

        assertEquals(setOf("B"), picked)
        compose.onNodeWithText("B").assertIsSelected()
    }
}
