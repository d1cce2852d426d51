/*
 * Turns each emitted contract list into members grouped from it and stats, emitting one Grouped
 * for every upstream list.
 */
package com.velnerio.feature.contract.ui.home

import com.velnerio.feature.contract.data.ContractRecord
import com.velnerio.feature.contract.domain.ContractStats
import com.velnerio.feature.contract.domain.MemberGrouping
import java.time.LocalDate
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class GroupedFlow(private val source: Flow<List<ContractRecord>>) : Flow<Grouped> {
    override suspend fun collect(collector: FlowCollector<Grouped>) {
        source.collect { contracts ->
            val members = MemberGrouping.group(contracts)
            // Stats use the current date at each emission, so date-dependent figures refresh only
            // when the contract list emits.
            collector.emit(Grouped(contracts, members, ContractStats.snapshot(contracts, members, LocalDate.now())))
        }
    }
}
