package com.velnerio.feature.assistant

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import com.velnerio.feature.assistant.ui.ConfirmCard
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConfirmCardTest {

    @get:Rule
    val compose = createComposeRule()

    @Test
    fun onlyADestructiveConfirmWarnsThatThereIsNoUndo() {
        var confirm by mutableStateOf(AssistantConfirm("t1", "예약을 취소할까요?", "11월 13일 오후 4시", "취소하기", destructive = true))
        compose.setContent { ConfirmCard(confirm, busy = false, onConfirm = {}, onDismiss = {}) }
        compose.onNodeWithText(NO_UNDO).assertExists()

        confirm = AssistantConfirm("t2", "예약을 잡을까요?", "11월 13일 오후 4시", "예약하기", destructive = false)
        compose.onNodeWithText(NO_UNDO).assertDoesNotExist()
    }

    private companion object {
        const val NO_UNDO = "누르면 바로 처리돼요. 되돌리기는 없어요."
    }
}
