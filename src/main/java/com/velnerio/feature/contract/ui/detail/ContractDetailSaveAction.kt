package com.velnerio.feature.contract.ui.detail

// 뷰모델의 save 에 대한 함수 참조.
internal fun contractDetailSaveAction(
    viewModel: ContractDetailViewModel,
): () -> Unit = viewModel::save
