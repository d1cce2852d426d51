package com.velnerio.core.ui.assistant

import android.app.Application
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import com.velnerio.core.ui.components.ConfirmDialog
import com.velnerio.core.ui.theme.FlexTheme
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class OwnerOnlyTest {
    @get:Rule
    val compose = createComposeRule()

    /** A destructive confirm marks only its confirm button owner-only, for the assistant to skip. */
    @Test
    fun destructiveConfirmButtonIsOwnerOnly() {
        compose.setContent {
            FlexTheme {
                ConfirmDialog(title = "삭제할까요?", message = "되돌릴 수 없어요", confirmText = "삭제", onConfirm = {}, onDismiss = {}, dismissText = "닫기", destructive = true)
            }
        }

        val ownerOnly = SemanticsMatcher.keyIsDefined(ownerOnlyKey)
        compose.onNode(ownerOnly).assert(hasText("삭제"))
        compose.onNodeWithText("닫기").assert(SemanticsMatcher.keyNotDefined(ownerOnlyKey))
    }
}
