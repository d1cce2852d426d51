/*
 * Exposes an untyped upstream flow as a flow of nullable ContractSelection, wrapping the
 * downstream collector and the view model in a decoding collector on each collect call.
 */
package com.velnerio.feature.contract.ui.home

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ContractHomeViewModelSpecialMap5(
    private val flow: Flow<*>,
    private val model: ContractHomeViewModel,
) : Flow<ContractSelection?> {
    override suspend fun collect(collector: FlowCollector<ContractSelection?>) {
        flow.collect(
            ContractHomeViewModelSpecialMap5Collector(
                collector,
                model
            )
        )
    }
}
