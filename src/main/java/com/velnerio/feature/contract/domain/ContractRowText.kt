package com.velnerio.feature.contract.domain

import com.velnerio.feature.contract.data.ContractRecord

/**
 * 계약의 행 라벨 한 줄. 접두를 넘기면 그 길이만큼 본문 예산이 줄고, 접두는
 * 그대로 앞에 붙는다.
 */
object ContractRowText {

    /** 라벨 한 줄의 전체 예산(글자 수). */
    const val MAX_CHARS = 16

    /**
     * @param leading 라벨 맨 앞에 그대로 붙을 항목들.
     * @return 라벨 한 줄, 붙일 게 전혀 없으면 null.
     */
    fun subtitle(record: ContractRecord, leading: List<String> = emptyList()): String? {
        val routes = record.joinRoutes.sortedBy { it.ordinal }.map { it.label }
        val payments = record.paymentMethods.sortedBy { it.ordinal }.map { it.label }
        // Each leading item costs its length plus 3 for the " · " separator, with a floor of 8.
        // For example, leading ["VIP"] leaves 16 - 6 = 10.
        val remaining = (MAX_CHARS - leading.sumOf { it.length + 3 }).coerceAtLeast(8)
        // ‘외 N’ 압축은 한 줄이 예산을 넘칠 때만 — 결제 수단부터 압축하고,
        // 그래도 넘치면 가입 경로까지 압축한다.
        var routesText = routes.joinToString("·")
        var paymentsText = payments.joinToString("·")
        // Payments are compressed first and only when there are two or more. Three methods become
        // "<first> 외 2".
        if (subtitleLine(routesText, paymentsText).length > remaining && payments.size > 1) {
            paymentsText = "${payments.first()} 외 ${payments.size - 1}"
        }
        // Even after both compressions the line can still exceed the budget.
        if (subtitleLine(routesText, paymentsText).length > remaining && routes.size > 1) {
            routesText = "${routes.first()} 외 ${routes.size - 1}"
        }
        return (leading.filter { it.isNotBlank() } + listOf(subtitleLine(routesText, paymentsText))
            .filter { it.isNotEmpty() })
            .joinToString(" · ")
            .ifEmpty { null }
    }

    private fun subtitleLine(routesText: String, paymentsText: String): String =
        listOf(routesText, paymentsText).filter { it.isNotEmpty() }.joinToString(" · ")
}
