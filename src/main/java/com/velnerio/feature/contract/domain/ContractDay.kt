package com.velnerio.feature.contract.domain

import com.velnerio.feature.contract.data.ContractRecord
import java.time.LocalDate

/** 달력의 한 칸. */
data class ContractDay(
    val date: LocalDate,
    /** 이 날의 계약들. */
    val contracts: List<ContractRecord>,
) {
    /**
     * Includes contracts without an amount, which add nothing to amount.
     */
    val count: Int get() = contracts.size

    /** 이 날 하루 금액 합.  금액이 없는 계약은 0으로 친다. */
    val amount: Long get() = contracts.sumOf { it.amount ?: 0L }
}
