package com.velnerio.feature.contract.ui.detail

import android.content.Context

import androidx.activity.compose.ManagedActivityResultLauncher

// 갤러리 저장 헬퍼 `saveToGallery(...)` 호출 람다.
internal fun contractDetailSaveToGalleryAction(
    context: Context,
    galleryPermission: ManagedActivityResultLauncher<String, Boolean>,
    vm: ContractDetailViewModel,
): () -> Unit = {
    saveToGallery(context, galleryPermission, vm)
}
