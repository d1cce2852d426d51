/*
 * Returns a callback that cancels the view model's running analysis.
 */
package com.velnerio.feature.contract.ui.review

import androidx.compose.runtime.Composable

@Composable
internal fun cancelAnalysisAction(vm: ContractReviewViewModel): () -> Unit = { vm.cancelAnalysis() }
