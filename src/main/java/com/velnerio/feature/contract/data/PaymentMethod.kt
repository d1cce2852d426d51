/*
 * Payment methods that may be selected together. fromText matches free text using each constant's
 * name, label and aliases via matchOption.
 */
package com.velnerio.feature.contract.data

import kotlinx.serialization.Serializable

/**
 * 결제 방식(복수 선택).
 */
@Serializable
enum class PaymentMethod(val label: String, private val aliases: List<String>) {
    CARD("카드", listOf("카드", "신용카드", "체크카드", "카드결제", "card")),
    CASH("현금", listOf("현금", "현금결제", "cash")),
    TRANSFER("이체", listOf("이체", "계좌이체", "계좌", "송금", "무통장", "무통장입금", "transfer")),
    OTHER("기타", listOf("기타", "상품권", "etc", "other")),
    ;

    companion object {
        fun fromText(raw: String?): PaymentMethod? =
            matchOption(raw, entries, { it.name }, { it.label }, { it.aliases })

        /**
         * Stored values resolve by exact constant name, not label, so renaming a constant changes
         * how saved data decodes.
         */
        fun decode(stored: String?): Set<PaymentMethod> =
            decodeSet(stored) { n -> entries.firstOrNull { it.name == n } }
    }
}
