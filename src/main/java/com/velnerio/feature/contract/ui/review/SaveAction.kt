/*
 * Returns a callback that asks the view model to save.
 */
package com.velnerio.feature.contract.ui.review

import androidx.compose.runtime.Composable

@Composable
internal fun saveAction(vm: ContractReviewViewModel): () -> Unit = { vm.save() }
