/*
 * Returns a callback telling the view model that processing has finished.
 */
package com.velnerio.feature.contract.ui.review

import androidx.compose.runtime.Composable

@Composable
internal fun onProcessingFinishedAction(vm: ContractReviewViewModel): () -> Unit = { vm.onProcessingFinished() }
