/*
 * Adapts a ContractHomeViewModel into a Function1 that passes each clicked LocalDate to
 * onCalendarDayClick on that one bound view model.
 */
package com.velnerio.feature.contract.ui.home

import java.time.LocalDate
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

/** ContractHomeViewModel.onCalendarDayClick에 대한 함수 참조. */
private class CalendarDayClickReference(private val viewModel: ContractHomeViewModel) :
    FunctionReferenceImpl(1, viewModel, ContractHomeViewModel::class.java, "onCalendarDayClick", "onCalendarDayClick(Ljava/time/LocalDate;)V", 0),
    Function1<LocalDate, Unit> {
    /**
     * The descriptor given to the base constructor takes a LocalDate and returns void, which is
     * the same method this override calls.
     */
    override fun invoke(day: LocalDate) {
        viewModel.onCalendarDayClick(day)
    }
}
