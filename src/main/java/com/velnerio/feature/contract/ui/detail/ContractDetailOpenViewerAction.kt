package com.velnerio.feature.contract.ui.detail

import androidx.compose.runtime.State

// 현재 상태로 이미지 뷰어를 여는 `openViewer` 호출 람다.
internal fun contractDetailOpenViewerAction(
    onOpenViewer: (imagePath: String, useCase: String, title: String) -> Unit,
    state: State<ContractDetailUiState>,
): () -> Unit = {
    openViewer(onOpenViewer, state)
}
