package com.velnerio.feature.inventory.ui.scan

// 저장된 배치에서 영수증으로 채택되지 않은 이미지 파일을 치운다.
internal suspend fun discardUnusedImages(batch: ScanBatch, model: InventoryScanViewModel) {
    for (path in ScanBatchLogic.unusedImagePaths(batch)) {
        // A failed delete is swallowed so the loop still reaches every path.
        runCatching { model.repository.discardScan(path) }
    }
}
