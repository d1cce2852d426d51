/*
 * Returns a callback that applies a chosen review mode through ContractReviewModeState's select,
 * without involving the view model.
 */
package com.velnerio.feature.contract.ui.review

import androidx.compose.runtime.Composable

import com.velnerio.core.ui.components.ReviewMode
import com.velnerio.feature.contract.ui.common.ContractReviewModeState

@Composable
internal fun selectModeAction(modeState: ContractReviewModeState): (ReviewMode) -> Unit = { mode ->
        modeState.select(mode)
    }
