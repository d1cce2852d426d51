package com.velnerio.feature.contract.domain

import com.velnerio.core.common.KoreanFormat
import com.velnerio.feature.contract.data.ContractRecord
import com.velnerio.feature.contract.data.PaymentMethod

/**
 * 복합 결제 수단(현금+카드 등)을 위한 수단별 금액 해석 순수 로직.
 */
object PaymentSplit {

    /** 수단별 금액으로 인식할 최소 금액. */
    const val MIN_AMOUNT = 1_000L

    /** 총액과 수단별 금액 합계가 어긋날 때 쓰는 안내 문구 접두사. */
    const val MISMATCH_HINT_PREFIX = "결제 금액 합계"

    // pair 패턴이 methodWords를 쓰므로 먼저 초기화되어야 한다.
    private val skipWords = listOf("환불", "할인", "취소", "지난", "이전", "전 계약", "전계약")
    /**
     * Longer keywords come before their shorter forms, so the pair alternation takes "무통장입금" whole
     * instead of stopping at "무통장".
     */
    private val methodWords = listOf(
        "신용카드" to PaymentMethod.CARD,
        "체크카드" to PaymentMethod.CARD,
        "카드" to PaymentMethod.CARD,
        "현금" to PaymentMethod.CASH,
        "계좌이체" to PaymentMethod.TRANSFER,
        "무통장입금" to PaymentMethod.TRANSFER,
        "무통장" to PaymentMethod.TRANSFER,
        "이체" to PaymentMethod.TRANSFER,
        "송금" to PaymentMethod.TRANSFER,
        "상품권" to PaymentMethod.OTHER,
        "기타" to PaymentMethod.OTHER,
    )

    /** 수단별 금액 합계가 총액과 어긋남을 사용자에게 알리는 안내 문구. */
    fun mismatchHint(sum: Long): String = "$MISMATCH_HINT_PREFIX(${KoreanFormat.won(sum)})가 금액과 달라요"

    /** 결제 수단 키워드별 금액 패턴: "키워드 <구분자> 금액원/만원". */
    private val pair = Regex(
        "(${methodWords.joinToString("|") { Regex.escape(it.first) }})" +
            "\\s*[:：=\\-]?\\s*" +
            "(?<!\\d[-/.])" +
            "((?:\\d{1,3}(?:,\\d{3})+|\\d+)" +
            "(?!\\d|,\\d)" +
            "(?:\\.\\d+(?=\\s*[만천]))?" +
            "(?![-/.]\\d)" +
            "(?:" +
            "\\s*만(?:\\s*\\d{1,4})?(?:\\s*천)?" +
            "|\\s*천(?:\\s*만)?" +
            ")?)" +
            "(?!\\s*(?:개월|개|회|번|명|일|년|시|%|장|박스|병))" +
            "\\s*원?",
    )

    /**
     * 메모에서 수단별 결제 금액을 추출.
     * - [MIN_AMOUNT] 미만의 금액은 무시한다.
     * - "환불", "취소" 등 거래 아닌 맥락이 앞뒤에 붙은 금액은 건너뜀.
     */
    fun parse(text: String?): Map<PaymentMethod, Long>? {
        if (text.isNullOrBlank()) return null
        val out = mutableMapOf<PaymentMethod, Long>()
        for (m in pair.findAll(text)) {
            val method = methodWords.first { it.first == m.groupValues[1] }.second
            val amount = parseAmount(m.groupValues[2]) ?: continue
            if (amount < MIN_AMOUNT) continue
            // Looks up to 8 characters before and 6 after the match, so "카드 30,000원 환불" is
            // skipped.
            val before = text.substring(maxOf(m.range.first - 8, 0), m.range.first)
            val after = text.substring(m.range.last + 1, minOf(m.range.last + 7, text.length))
            if (skipWords.any { it in before || it in after }) continue
            // 같은 수단에 서로 다른 금액이 나오면 애매하므로 전체 파싱을 포기한다.
            val prev = out[method]
            // The same amount repeated for one method is accepted. Two different amounts discard
            // the whole note rather than picking one.
            if (prev != null && prev != amount) return null
            out[method] = amount
        }
        if (out.isEmpty()) return null
        return sortedByMethod(out)
    }

    /**
     * 숫자 토큰을 금액으로 해석: 5천→5000, 5만500→50500, 1.5만→15000.
     */
    internal fun parseAmount(token: String): Long? {
        // Spaces and commas are removed first, so "5 만" and "1,000" reach the digit patterns.
        val s = token.replace(" ", "").replace(",", "")
        Regex("^(\\d+(?:\\.\\d+)?)만(\\d{1,4})?(천)?$").matchEntire(s)?.let {
            val man = it.groupValues[1].toDoubleOrNull() ?: return null
            val rest = it.groupValues[2].toLongOrNull() ?: 0L
            val unit = if (it.groupValues[3].isNotEmpty()) 1000L else 1L
            // Rounding absorbs double error from the multiply. For example, 1.5만 gives 15000,
            // 5만500 gives 50500, and 3만5천 gives 30000 + 5 × 1000 = 35000.
            return Math.round(man * 10_000) + rest * unit
        }
        Regex("^(\\d+(?:\\.\\d+)?)천(만)?$").matchEntire(s)?.let {
            val cheon = it.groupValues[1].toDoubleOrNull() ?: return null
            val unit = if (it.groupValues[2].isNotEmpty()) 10_000L else 1L
            return Math.round(cheon * 1_000) * unit
        }
        // 소수는 만/천 단위 외에는 금액으로 보지 않는다.
        if ('.' in s) return null
        return KoreanFormat.parseAmount(s)
    }

    /**
     * 메모에서 수단별 금액을 추출해, 수단 집합이 [methods]와 같고
     * 합계가 [total]과 같을 때만 돌려준다.
     */
    fun derive(
        notes: String?,
        methods: Set<PaymentMethod>,
        total: Long?,
    ): Map<PaymentMethod, Long>? {
        if (total == null || total <= 0 || methods.isEmpty()) return null
        val parsed = parse(notes) ?: return null
        // Every selected method needs an amount, and no extra method may appear.
        if (parsed.keys != methods) return null
        if (parsed.values.sum() != total) return null
        return parsed
    }

    /** 계약에서 실제로 유효한 수단별 금액(없으면 메모에서 파생). */
    fun effective(record: ContractRecord): Map<PaymentMethod, Long> {
        // Stored amounts for methods no longer selected are dropped. Any remaining stored amount
        // wins over the notes, even if it does not add up to the total.
        val explicit = record.paymentAmounts.filterKeys { it in record.paymentMethods }
        if (explicit.isNotEmpty()) return explicit
        return derive(record.notes, record.paymentMethods, record.amount).orEmpty()
    }

    /** 수단별 금액 합계. 비어있으면 null. */
    fun sum(amounts: Map<PaymentMethod, Long>): Long? =
        if (amounts.isEmpty()) null else amounts.values.sum()

    /**
     * 수단별 금액 합계가 총액과 어긋날 때 쓰는 한 줄 문구.
     * 합계가 없거나 총액과 같으면 null. 총액이 null이면 합계만 보여 준다.
     */
    fun mismatchLine(amounts: Map<PaymentMethod, Long>, total: Long?): String? {
        val sum = sum(amounts) ?: return null
        // A null total never matches, so the line still shows the sum alone.
        if (total != null && sum == total) return null
        return "합계 ${KoreanFormat.won(sum)}"
    }

    /** 수단별 금액 합계가 총액과 어긋나는지(경고용). */
    fun mismatches(amounts: Map<PaymentMethod, Long>, total: Long?): Boolean =
        mismatchLine(amounts, total) != null

    /**
     * associate keeps insertion order, so the result follows enum declaration order.
     */
    private fun sortedByMethod(amounts: Map<PaymentMethod, Long>): Map<PaymentMethod, Long> =
        amounts.entries.sortedBy { it.key.ordinal }.associate { it.toPair() }
}
