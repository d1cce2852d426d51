/*
 * Adapts a ContractHomeViewModel into a Function1 that passes each FlexViewMode to
 * onViewModeChange, the method the saved-batch feedback calls directly to switch to the list view.
 */
package com.velnerio.feature.contract.ui.home

import com.velnerio.core.ui.components.FlexViewMode
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

/** ContractHomeViewModel.onViewModeChange에 대한 함수 참조. */
private class ViewModeChangeReference(private val viewModel: ContractHomeViewModel) :
    FunctionReferenceImpl(1, viewModel, ContractHomeViewModel::class.java, "onViewModeChange", "onViewModeChange(Lcom/velnerio/core/ui/components/FlexViewMode;)V", 0),
    Function1<FlexViewMode, Unit> {
    override fun invoke(mode: FlexViewMode) {
        viewModel.onViewModeChange(mode)
    }
}
