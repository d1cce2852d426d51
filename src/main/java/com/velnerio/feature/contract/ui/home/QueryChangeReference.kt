/*
 * Adapts a ContractHomeViewModel into a Function1 that hands each query String to onQueryChange.
 */
package com.velnerio.feature.contract.ui.home

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

/** ContractHomeViewModel.onQueryChange에 대한 함수 참조. */
private class QueryChangeReference(private val viewModel: ContractHomeViewModel) :
    FunctionReferenceImpl(1, viewModel, ContractHomeViewModel::class.java, "onQueryChange", "onQueryChange(Ljava/lang/String;)V", 0),
    Function1<String, Unit> {
    /**
     * No trimming or blank check happens here, so the string reaches onQueryChange exactly as
     * given.
     */
    override fun invoke(query: String) {
        viewModel.onQueryChange(query)
    }
}
