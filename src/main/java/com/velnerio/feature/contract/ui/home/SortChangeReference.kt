/*
 * Adapts a ContractHomeViewModel into a Function1 that passes each MemberSort choice to
 * onSortChange on the bound view model.
 */
package com.velnerio.feature.contract.ui.home

import com.velnerio.feature.contract.domain.MemberSort
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

/** ContractHomeViewModel.onSortChange에 대한 함수 참조. */
private class SortChangeReference(private val viewModel: ContractHomeViewModel) :
    FunctionReferenceImpl(1, viewModel, ContractHomeViewModel::class.java, "onSortChange", "onSortChange(Lcom/velnerio/feature/contract/domain/MemberSort;)V", 0),
    Function1<MemberSort, Unit> {
    /**
     * The arity of 1 in the base constructor matches this single-parameter invoke, and the sort
     * value is forwarded unchanged.
     */
    override fun invoke(sort: MemberSort) {
        viewModel.onSortChange(sort)
    }
}
