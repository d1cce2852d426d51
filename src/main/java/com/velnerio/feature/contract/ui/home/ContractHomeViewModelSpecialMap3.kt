/*
 * Turns an untyped upstream flow into a flow of YearMonth by routing every upstream value through
 * a converting collector.
 */
package com.velnerio.feature.contract.ui.home

import java.time.YearMonth
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ContractHomeViewModelSpecialMap3(
    private val flow: Flow<*>,
) : Flow<YearMonth> {
    override suspend fun collect(collector: FlowCollector<YearMonth>) {
        flow.collect(
            ContractHomeViewModelSpecialMap3Collector(
                collector
            )
        )
    }
}
