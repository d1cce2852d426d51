/*
 * Returns a two-argument callback that passes a contract field and a NormRect to the view model's
 * setRegion.
 */
package com.velnerio.feature.contract.ui.review

import androidx.compose.runtime.Composable

import com.velnerio.core.common.NormRect
import com.velnerio.feature.contract.data.ContractField

@Composable
internal fun setRegionAction(vm: ContractReviewViewModel): (ContractField, NormRect) -> Unit = { f, r -> vm.setRegion(f, r) }
