/*
 * Turns the review-mode state's select call into a callback that takes the chosen mode.
 */
package com.velnerio.feature.contract.ui.batch

import com.velnerio.core.ui.components.ReviewMode
import com.velnerio.feature.contract.ui.common.ContractReviewModeState

private class ReviewModeSelector(private val state: ContractReviewModeState) : (ReviewMode) -> Unit {
    override fun invoke(mode: ReviewMode) = state.select(mode)
}
