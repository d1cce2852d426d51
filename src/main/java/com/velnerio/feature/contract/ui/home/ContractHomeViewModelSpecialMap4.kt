/*
 * Presents an untyped upstream flow as a flow of nullable LocalDate, handing each value's
 * conversion to a new collector on every collect call.
 */
package com.velnerio.feature.contract.ui.home

import java.time.LocalDate
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ContractHomeViewModelSpecialMap4(
    private val flow: Flow<*>,
) : Flow<LocalDate?> {
    override suspend fun collect(collector: FlowCollector<LocalDate?>) {
        flow.collect(
            ContractHomeViewModelSpecialMap4Collector(
                collector
            )
        )
    }
}
