package com.velnerio.feature.contract.data

/**
 * 결제방식별 금액 배분 직렬화(테스트 가능, Android 비의존).
 * 저장 형식: "CARD:1200000,CASH:300000" — PaymentMethod 순서대로, 금액 0 이하는 생략.
 * 금액이 없으면 빈 문자열.
 */
object PaymentAmounts {

    /**
     * Example: {CASH=300000, CARD=1200000, TRANSFER=0} gives "CARD:1200000,CASH:300000".
     */
    fun encode(amounts: Map<PaymentMethod, Long>): String =
        amounts.filter { it.value > 0L }
            .toSortedMap(compareBy { it.ordinal })
            .entries.joinToString(",") { "${it.key.name}:${it.value}" }

    fun decode(stored: String?): Map<PaymentMethod, Long> {
        if (stored.isNullOrBlank()) return emptyMap()
        val out = LinkedHashMap<PaymentMethod, Long>()
        for (part in stored.split(',')) {
            val key = part.substringBefore(':').trim()
            // A part without ':' or with a non-numeric amount is skipped.
            val value = part.substringAfter(':', "").trim().toLongOrNull() ?: continue
            val pm = PaymentMethod.entries.firstOrNull { it.name == key } ?: continue
            // If a method appears twice, the later amount wins.
            if (value > 0L) out[pm] = value
        }
        // Re-sorted so the order matches encode whatever order was stored.
        return out.toSortedMap(compareBy { it.ordinal })
    }
}
