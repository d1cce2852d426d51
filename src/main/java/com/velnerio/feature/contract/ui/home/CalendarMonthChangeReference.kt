/*
 * Adapts a ContractHomeViewModel into a Function1 that passes each YearMonth to
 * onCalendarMonthChange on that one bound view model.
 */
package com.velnerio.feature.contract.ui.home

import java.time.YearMonth
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

/** ContractHomeViewModel.onCalendarMonthChange에 대한 함수 참조. */
private class CalendarMonthChangeReference(private val viewModel: ContractHomeViewModel) :
    FunctionReferenceImpl(1, viewModel, ContractHomeViewModel::class.java, "onCalendarMonthChange", "onCalendarMonthChange(Ljava/time/YearMonth;)V", 0),
    Function1<YearMonth, Unit> {
    /**
     * The arity of 1 and the descriptor given to the base describe this single-argument call, so
     * the reference identifies the method it forwards to.
     */
    override fun invoke(month: YearMonth) {
        viewModel.onCalendarMonthChange(month)
    }
}
