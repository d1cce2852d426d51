/*
 * Exposes an untyped upstream flow as a flow of FlexViewMode by routing each upstream value
 * through a collector that also holds the view model.
 */
package com.velnerio.feature.contract.ui.home

import com.velnerio.core.ui.components.FlexViewMode
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ContractHomeViewModelSpecialMap2(
    private val flow: Flow<*>,
    private val model: ContractHomeViewModel,
) : Flow<FlexViewMode> {
    override suspend fun collect(collector: FlowCollector<FlexViewMode>) {
        // Each collect call subscribes to the upstream flow anew.
        flow.collect(
            ContractHomeViewModelSpecialMap2Collector(
                collector,
                model
            )
        )
    }
}
