package com.velnerio.feature.contract.domain

import com.velnerio.feature.contract.data.ContractRecord
import java.time.LocalDate

/**
 * 한 회원의 계약 묶음.
 * [latest] = 최신 계약. 이름/전화는 [contracts]를 훑어 0번째가 아닌 **첫 비공백 값**을
 * 씁니다(어떤 계약에 값이 빠져도 보완).
 */
data class Member(
    /** 그룹 키. */
    val key: String,
    /** 날짜 내림차순(최신 우선). [latest]가 맨 앞. */
    val contracts: List<ContractRecord>,
) {
    /** 최신 계약. */
    val latest: ContractRecord get() = contracts.first()

    /**
     * Every record in the group counts, including those without an amount. ContractStats treats a
     * count above 1 as a returning member. [latest] and [firstDate] read the first and last
     * record, so the list must never be empty.
     */
    val contractCount: Int get() = contracts.size

    /** 대표 이름 — 첫 비공백 값(없으면 빈 문자열). */
    val name: String get() = contracts.firstNotNullOfOrNull { record -> record.name.trim().takeIf { it.isNotBlank() } }.orEmpty()

    /** 대표 전화번호 — 첫 비공백 값(없으면 빈 문자열). */
    val phone: String get() = contracts.firstNotNullOfOrNull { record -> record.phone.takeIf { it.isNotBlank() } }.orEmpty()

    /** 가장 최근 계약일. */
    val latestDate: LocalDate get() = latest.effectiveDate()

    /** 가장 옛 계약일. */
    val firstDate: LocalDate get() = contracts.last().effectiveDate()

    /** 누적 금액 합계. */
    val totalAmount: Long get() = contracts.sumOf { it.amount ?: 0L }

    /** 이니셜 — 이름의 첫 글자, 없으면 "?". */
    val initial: String get() = name.trim().firstOrNull()?.toString() ?: "?"
}
