package com.velnerio.feature.contract.ui.detail

import android.content.Context

import androidx.compose.runtime.State

import kotlinx.coroutines.CoroutineScope

// 공유 헬퍼 `share(scope, state, context)` 호출 람다.
internal fun contractDetailShareAction(
    scope: CoroutineScope,
    state: State<ContractDetailUiState>,
    context: Context,
): () -> Unit = {
    share(scope, state, context)
}
