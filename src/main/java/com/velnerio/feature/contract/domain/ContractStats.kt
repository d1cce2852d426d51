/*
 * Derives summary figures from a list of contract records. snapshot keeps the records whose
 * effective date falls in the month of today, then counts and sums them alongside whole-list
 * totals and per-member counts. The two text helpers turn those figures into display strings.
 * Nothing is cached, so each call recomputes from the list it receives.
 */
package com.velnerio.feature.contract.domain

import com.velnerio.core.common.KoreanFormat
import com.velnerio.feature.contract.data.ContractRecord
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId

/** 저장된 계약서 전체에서 계산하는 상태 요약입니다. */
object ContractStats {

    data class Snapshot(
        val memberCount: Int,
        val contractCount: Int,
        val monthContractCount: Int,
        val monthAmount: Long,
        val totalAmount: Long,
        val returningMemberCount: Int = 0,
        val newMemberCountThisMonth: Int = 0,
    )

    fun snapshot(
        contracts: List<ContractRecord>,
        members: List<Member> = MemberGrouping.group(contracts),
        today: LocalDate = LocalDate.now(),
        zone: ZoneId = ZoneId.systemDefault(),
    ): Snapshot {
        /**
         * Only year and month are compared, so a record from the same month of the previous year
         * does not count toward this month.
         */
        val thisMonth = YearMonth.from(today)
        val monthContracts = contracts.filter {
            YearMonth.from(it.effectiveDate(zone)) == thisMonth
        }

        return Snapshot(
            memberCount = members.size,
            contractCount = contracts.size,
            monthContractCount = monthContracts.size,
            monthAmount = monthContracts.sumOf { it.amount ?: 0L },
            totalAmount = contracts.sumOf { it.amount ?: 0L },
            returningMemberCount = members.count { it.contractCount > 1 },
            // 그룹의 마지막 항목이 가장 오래된 계약입니다.
            newMemberCountThisMonth = members.count { member ->
                YearMonth.from(member.contracts.last().effectiveDate(zone)) == thisMonth
            },
        )
    }

    /**
     * Empty input returns the no-contracts message before snapshot runs, so grouping is skipped.
     */
    fun summaryText(
        contracts: List<ContractRecord>,
        today: LocalDate = LocalDate.now(),
    ): String =
        if (contracts.isEmpty()) {
            "아직 등록된 계약서가 없어요"
        } else {
            // The default members and zone are used here, and only today is passed through.
            val stats = snapshot(contracts, today = today)
            "이번 달 계약 ${stats.monthContractCount}건 · ${KoreanFormat.won(stats.monthAmount)}"
        }

    /**
     * Groups the records again on each call and shows only the member count.
     */
    fun memberSummaryText(contracts: List<ContractRecord>): String =
        "회원 ${KoreanFormat.number(MemberGrouping.group(contracts).size.toLong())}명"
}
