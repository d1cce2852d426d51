package com.velnerio.core.ui.theme

import android.app.Application
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.ui.test.assertHeightIsEqualTo
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.text.font.FontFamily
import com.velnerio.core.ui.components.FlexPage
import com.velnerio.core.ui.components.FlexPrimaryButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class FlexThemeTest {
    @get:Rule
    val compose = createComposeRule()

    /** A page drawn in FlexTheme: Pretendard type, the token-sized button, and its click. */
    @Test
    fun themedPageRendersWithPretendardAndTokenSizedButton() {
        var family: FontFamily? = null
        var saved = false
        compose.setContent {
            FlexTheme {
                family = MaterialTheme.typography.bodyLarge.fontFamily
                FlexPage(title = "설정", onBack = {}, snackbarHostState = SnackbarHostState()) {
                    Text("알림")
                    FlexPrimaryButton(text = "저장", onClick = { saved = true })
                }
            }
        }

        compose.onNodeWithText("저장").assertHeightIsEqualTo(FlexDimens.buttonHeight).performClick()

        assertTrue(saved)
        assertEquals(Pretendard, family)
    }
}
