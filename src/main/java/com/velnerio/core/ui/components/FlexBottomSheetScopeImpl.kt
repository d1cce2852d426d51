/*
 * Backs the bottom sheet's content scope: column layout calls pass to the given columnScope, and
 * hideThen hides sheetState in coroutineScope before running the caller's action.
 */
package com.velnerio.core.ui.components

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.SheetState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// 닫기 애니메이션이 도는 동안 다시 호출돼도 핸들러가 중복 실행되지 않도록 한 번만 통과시킨다.
@OptIn(ExperimentalMaterial3Api::class)
internal class FlexBottomSheetScopeImpl(
    columnScope: ColumnScope,
    private val sheetState: SheetState,
    private val coroutineScope: CoroutineScope,
) : FlexBottomSheetScope, ColumnScope by columnScope {

    private var hiding = false

    override fun hideThen(action: () -> Unit) {
        if (hiding) return
        hiding = true
        // invokeOnCompletion also fires if the hide job is cancelled, so the action still runs
        // then.
        coroutineScope.launch { sheetState.hide() }.invokeOnCompletion { action() }
    }
}
