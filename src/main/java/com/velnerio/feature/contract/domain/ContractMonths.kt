package com.velnerio.feature.contract.domain

import com.velnerio.feature.contract.data.ContractRecord
import java.time.YearMonth
import java.time.ZoneId

/**
 * 계약을 월 묶음으로. ‘그달’의 기준은 유효 날짜이며, 시간대를 주입받아
 * 시계 없이 테스트할 수 있다.
 */
object ContractMonths {

    /**
     * [contracts]를 유효 날짜의 연-월별로 묶고, 그룹은 최신 월 먼저로, 그룹 안 계약은
     * [ContractRecord.newestFirst]로 정렬한다.
     *
     * @param zone 유효 날짜를 캘린더 월로 읽을 시간대(주입 가능 — 테스트는 고정 존).
     */
    fun group(
        contracts: List<ContractRecord>,
        zone: ZoneId = ZoneId.systemDefault(),
    ): List<MonthGroup> = contracts
        .sortedWith(ContractRecord.newestFirst) // 그룹 안이 순차 유지되도록 먼저 정렬
        .groupBy { YearMonth.from(it.effectiveDate(zone)) } // 월 키는 유효 날짜 기준
        .map { (month, items) -> MonthGroup(month, items) }
        .sortedByDescending { it.month } // 최신 월이 맨 위에
}
