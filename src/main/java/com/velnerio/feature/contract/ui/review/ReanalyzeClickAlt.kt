/*
 * Builds a click callback identical to reanalyzeClick that forwards all six inputs unchanged to
 * onReanalyzeClick. The holders are captured rather than their values, so each click sees their
 * current values.
 */
package com.velnerio.feature.contract.ui.review

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.velnerio.core.ai.AiAccountState

@Composable
internal fun reanalyzeClickAlt(aiState: State<AiAccountState>, needAccount: MutableState<Boolean>, vm: ContractReviewViewModel, state: State<ReviewUiState>, confirmReanalyze: MutableState<String?>, providerSheet: MutableState<Boolean>): () -> Unit = {
                onReanalyzeClick(aiState, needAccount, vm, state, confirmReanalyze, providerSheet)
            }
