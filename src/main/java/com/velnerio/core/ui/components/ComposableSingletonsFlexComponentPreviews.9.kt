/*
 * Holds composable preview content as fields: three key-value rows, a column that stacks a
 * bordered white top bar over a table built from those rows, and an empty-state screen with an
 * image. Small private functions below write a new value into a state holder that the caller
 * passes in.
 */
package com.velnerio.core.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.velnerio.core.ui.theme.FlexColors

internal object `ComposableSingletons$FlexComponentPreviewsKt` {
    /**
     * Each row gets an empty click handler, so tapping it in the preview does nothing.
     */
    internal val `lambda$792443163`: @Composable () -> Unit = {
        KeyValueRow(k = "이름", v = "홍길동", onClick = {})
        KeyValueRow(k = "연락처", v = "010-1234-5678", onClick = {})
        KeyValueRow(k = "금액", v = "1,200,000원", onClick = {})
    }

    internal val `lambda$894179615`: @Composable () -> Unit = {
        Column(modifier = Modifier.contentMaxWidth()) {
            FlexTopBar(
                title = "홍길동",
                containerColor = FlexColors.white,
                showBottomBorder = true,
            )
            // Reads the three-row field when this content runs, so editing those rows also changes
            // this table.
            KeyValueTable(content = `lambda$792443163`)
        }
    }

    internal val `lambda$209949310`: @Composable () -> Unit = {
        EmptyState(
            title = "계약을 골라 주세요",
            description = "왼쪽 목록에서 고르면 여기에 내용이 보여요.",
            imageUri = FlexImages.flatContract,
        )
    }

    // State setters used by the interactive preview lambdas.
    private fun `lambda_1289462814$lambda$0$2`(state: MutableState<String>, s: String) {
        state.value = s
    }

    private fun `lambda_1289462814$lambda$0$5`(state: MutableState<String>, s: String) {
        state.value = s
    }

    /**
     * Writes through intValue, the int-typed setter of MutableIntState.
     */
    private fun `lambda__622086807$lambda$0$2`(state: MutableIntState, i: Int) {
        state.intValue = i
    }

    /**
     * Swaps in the whole set in one write rather than changing the current set in place.
     */
    private fun `lambda__622086807$lambda$0$5`(state: MutableState<Set<PreviewRoute>>, set: Set<PreviewRoute>) {
        state.value = set
    }

    private fun `lambda__622086807$lambda$0$8`(state: MutableState<Set<String>>, set: Set<String>) {
        state.value = set
    }
}
