/*
 * Returns a callback that passes a contract field to the view model's confirm.
 */
package com.velnerio.feature.contract.ui.review

import androidx.compose.runtime.Composable

import com.velnerio.feature.contract.data.ContractField

@Composable
internal fun confirmFieldAction(vm: ContractReviewViewModel): (ContractField) -> Unit = { f -> vm.confirm(f) }
