/*
 * Cleans typed amount text and formats amounts for display through KoreanFormat.number. sanitize
 * keeps at most 13 digits, group adds grouping to a digit string, and koreanReading spells a Long
 * out as 억, 만 and remainder units ending in 원.
 */
package com.velnerio.feature.contract.domain

import com.velnerio.core.common.KoreanFormat

object AmountInput {
    const val MAX_DIGITS = 13

    fun sanitize(input: String): String {
        // Non-digits are dropped before the cap. "000" becomes "0", and input with no digits
        // becomes an empty string.
        val digits = input.filter { it.isDigit() }.take(MAX_DIGITS)
        if (digits.isEmpty()) return ""
        val trimmed = digits.trimStart('0')
        return trimmed.ifEmpty { "0" }
    }

    fun group(digits: String): String {
        val clean = digits.filter { it.isDigit() }
        if (clean.isEmpty()) return ""
        // 앞 18자리만 숫자로 읽는다. 읽지 못하면 묶음 없이 그대로 돌려준다.
        val value = clean.take(18).toLongOrNull() ?: return clean
        return KoreanFormat.number(value)
    }

    fun koreanReading(amount: Long): String {
        if (amount <= 0) return "0원"
        // For 123,456,789, eok is 1, man is 2345 and rest is 6789. Zero parts are left out, so
        // 100,000,000 reads as 1억원.
        val eok = amount / 100_000_000
        val man = (amount % 100_000_000) / 10_000
        val rest = amount % 10_000
        val parts = buildList {
            if (eok > 0) add("${KoreanFormat.number(eok)}억")
            if (man > 0) add("${KoreanFormat.number(man)}만")
            if (rest > 0) add(KoreanFormat.number(rest))
        }
        return parts.joinToString(" ") + "원"
    }
}
