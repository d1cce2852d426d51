package com.velnerio.feature.contract.domain

import com.velnerio.feature.contract.data.PaymentMethod

/**
 * 스캔 결과를 계약 입력으로 넘길 때 쓰는 키.
 */
object ContractScanKeys {

    /** 라인 id 목록 키. */
    const val LINE_IDS = "line_ids"
    /** 결제 수단별 금액 키. */
    const val PAYMENT_AMOUNTS = "payment_amounts"
    /** 기타 결제 라벨. */
    const val PAYMENT_OTHER = "payment_other"

    /** 결제 금액 키의 수단 이름 → 결제수단(선언 순서 유지). */
    val paymentAmountKeys: Map<String, PaymentMethod> = linkedMapOf(
        "card" to PaymentMethod.CARD,
        "cash" to PaymentMethod.CASH,
        "transfer" to PaymentMethod.TRANSFER,
        "other" to PaymentMethod.OTHER,
    )
}
