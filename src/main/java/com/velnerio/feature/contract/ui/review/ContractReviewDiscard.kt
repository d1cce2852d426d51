package com.velnerio.feature.contract.ui.review

/**
 * Deletes the stored contract photo. Part of ContractReviewViewModel.
 */
internal fun ContractReviewViewModel.discardImage() {
    // Removes the file at imagePath, which is the same path runAnalysis reads.
    storage.delete(imagePath)
}
