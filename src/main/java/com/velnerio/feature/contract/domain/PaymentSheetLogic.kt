package com.velnerio.feature.contract.domain

import com.velnerio.core.common.KoreanFormat
import com.velnerio.feature.contract.data.PaymentMethod

/**
 * 결제 방법 팝업의 금액 로직. Android UI 와 무관한 순수 로직 — 단위 테스트 가능.
 * 수단 순서는 enum 선언순으로 고정이다.
 */
object PaymentSheetLogic {

    /**
     * 체크된 수단별 금액. 체크됐는데 유효한 양의 숫자가 없으면 해당 수단은 여기서 빠진다.
     * 결과는 enum 선언순.
     */
    fun amounts(checked: Set<PaymentMethod>, typed: Map<PaymentMethod, String>): Map<PaymentMethod, Long> =
        checked.sortedBy { it.ordinal }.mapNotNull { m ->
            val n = typed[m]?.filter { it.isDigit() }?.toLongOrNull()?.takeIf { it > 0L }
            // Only digits are kept, so "50,000원" gives 50000. Zero, no digits or a value too large
            // for Long drops the method.
            if (n != null) m to n else null
        }.toMap()

    /**
     * 금액이 적힌 수단의 합계 한 줄. 금액 있는 수단이 하나도 없으면 `null`.
     * 계약 금액 [total] 가 있으면 대조 표기를 붙인다. 숫자만 보여주고 증감 문구는 붙이지 않는다.
     */
    fun summary(checked: Set<PaymentMethod>, typed: Map<PaymentMethod, String>, total: Long?): String? {
        val sum = PaymentSplit.sum(amounts(checked, typed)) ?: return null
        return if (total != null) "합계 ${KoreanFormat.won(sum)} / 계약 금액 ${KoreanFormat.won(total)}"
        else "합계 ${KoreanFormat.won(sum)}"
    }

    /**
     * 빈칸 자동 제안: 수단이 2개 이상이고 계약 금액을 알 때, 금액이 안 적힌 수단이
     * 정확히 하나면 그 칸의 제안값을 돌려준다 — 계약 금액에서 입력된 금액의 합을 뺀 값이 양수일 때만.
     */
    fun remainder(checked: Set<PaymentMethod>, typed: Map<PaymentMethod, String>, total: Long?): Pair<PaymentMethod, Long>? {
        if (total == null || total <= 0L || checked.size < 2) return null
        val amounts = amounts(checked, typed)
        // Includes methods that were typed but parsed to nothing, such as "0".
        val empty = checked.filter { it !in amounts }
        if (empty.size != 1) return null
        // For example, total 100000 with card 60000 typed and cash blank suggests cash 40000. A
        // sum of total or more suggests nothing.
        val left = total - amounts.values.sum()
        return left.takeIf { it > 0L }?.let { empty.first() to it }
    }
}
