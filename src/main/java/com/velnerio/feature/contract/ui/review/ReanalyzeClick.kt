/*
 * Builds a no-argument click callback that hands all six inputs to onReanalyzeClick. The State
 * holders are captured rather than their values, so each click reads their current values.
 */
package com.velnerio.feature.contract.ui.review

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.velnerio.core.ai.AiAccountState

@Composable
internal fun reanalyzeClick(aiState: State<AiAccountState>, needAccount: MutableState<Boolean>, vm: ContractReviewViewModel, state: State<ReviewUiState>, confirmReanalyze: MutableState<String?>, providerSheet: MutableState<Boolean>): () -> Unit = {
            onReanalyzeClick(aiState, needAccount, vm, state, confirmReanalyze, providerSheet)
        }
