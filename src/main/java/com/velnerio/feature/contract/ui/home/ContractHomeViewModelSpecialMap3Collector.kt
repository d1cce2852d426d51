/*
 * Converts each upstream value to a YearMonth and forwards it downstream.
 */
package com.velnerio.feature.contract.ui.home

import com.velnerio.feature.contract.domain.ContractCalendar
import java.time.YearMonth
import kotlinx.coroutines.flow.FlowCollector

class ContractHomeViewModelSpecialMap3Collector(
    private val collector: FlowCollector<YearMonth>,
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        // Upstream values must be non-null Strings, because this cast throws on anything else,
        // null included.
        val it = value as String
        collector.emit((ContractCalendar.parseMonth(it)))
    }
}
