package com.velnerio.feature.contract.ui.detail

// 뷰모델의 revert 에 대한 함수 참조.
internal fun contractDetailRevertAction(
    viewModel: ContractDetailViewModel,
): () -> Unit = viewModel::revert
