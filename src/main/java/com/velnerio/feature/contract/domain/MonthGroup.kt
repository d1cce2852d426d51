package com.velnerio.feature.contract.domain

import com.velnerio.feature.contract.data.ContractRecord
import java.time.YearMonth

/**
 * 계약 날짜의 월([month]) 단위로 묶은 묶음.
 */
data class MonthGroup(
    val month: YearMonth,
    /** 그 달의 계약. */
    val contracts: List<ContractRecord>,
) {
    /**
     * Counts every contract, including ones whose null amount adds 0 to totalAmount.
     */
    val count: Int get() = contracts.size

    /** 그 달 금액 합계. null 금액은 0 으로 취급. */
    val totalAmount: Long get() = contracts.sumOf { it.amount ?: 0L }

    /** "YYYY-MM" 문자열 키. */
    val key: String get() = month.toString()
}
