/*
 * Parses each nullable upstream string into a nullable LocalDate and emits the result downstream.
 */
package com.velnerio.feature.contract.ui.home

import com.velnerio.feature.contract.domain.ContractCalendar
import java.time.LocalDate
import kotlinx.coroutines.flow.FlowCollector

class ContractHomeViewModelSpecialMap4Collector(
    private val collector: FlowCollector<LocalDate?>,
) : FlowCollector<String?> {
    override suspend fun emit(value: String?) {
        // A null input is passed straight to parseDay.
        collector.emit(ContractCalendar.parseDay(value))
    }
}
