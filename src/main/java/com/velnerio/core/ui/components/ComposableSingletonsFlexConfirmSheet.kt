/*
 * Holds one composable lambda that puts a FlexConfirmSheetContent inside a Column with 12 dp of
 * vertical padding, top arrangement and start alignment, with fixed Korean title, message and
 * button texts. It calls nothing else and keeps no state.
 */
package com.velnerio.core.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object `ComposableSingletons$FlexConfirmSheetKt` {
    // Confirm sheet asking whether to leave without saving.
    internal val `lambda$1218166695`: @Composable () -> Unit =
        {
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                    ,modifier = Modifier.padding(vertical = 12.dp)) {
                    // The sheet is marked destructive, and both onConfirm and onDismiss are empty
                    // lambdas, so tapping either button changes nothing from here.
                    FlexConfirmSheetContent(
                        title = "저장하지 않고 나갈까요?",
                        message = "고친 내용은 사라져요.",
                        confirmText = "나가기",
                        dismissText = "계속 고치기",
                        destructive = true,
                        null,
                        onConfirm = {},
                        onDismiss = {}
                    )
                }
        }
}
