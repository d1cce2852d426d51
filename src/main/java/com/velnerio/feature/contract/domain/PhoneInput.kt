package com.velnerio.feature.contract.domain

import com.velnerio.core.common.KoreanFormat

/**
 * 전화번호 입력/표시/검증 규칙.
 * - 저장은 숫자만
 * - 표시는 하이픈("010-1234-5678")
 * - 숫자는 최대 11자리
 */
object PhoneInput {

    /** 전화번호 숫자 최대 자리수(01X-XXXX-XXXX). */
    const val MAX_DIGITS = 11

    /** 본문에서 전화번호 꼴(선택적 국가코드 82 포함)을 찾는 패턴. */
    private val phonePattern = Regex("(?:\\+?82[-.\\s]?)?0\\d{1,2}[-.\\s)]*\\d{3,4}[-.\\s]*\\d{4}")

    /** 임의 문자열에서 숫자만 모으고 [MAX_DIGITS]개로 자른다. */
    fun sanitize(input: String): String = input.filter { it.isDigit() }.take(MAX_DIGITS)

    /**
     * 문자열에서 전화번호 꼴을 찾아 숫자만 [MAX_DIGITS]개로 돌려준다(없으면 원문 전체의 숫자).
     * 국가코드 82로 시작하는 번호는 국내 번호(0…)로 환원한다.
     */
    fun extractDigits(raw: String?): String {
        if (raw.isNullOrBlank()) return ""
        // With no phone-like run in the text, every digit in the text is used.
        val source = phonePattern.find(raw)?.value ?: raw
        var digits = source.filter { it.isDigit() }
        // "+82 10-1234-5678" gives 821012345678 and then 01012345678. A 0 kept after 82 is dropped
        // so it isn't doubled. Runs shorter than 10 digits that start with 82 are left as is.
        if (digits.startsWith("82") && digits.length >= 10) digits = "0" + digits.removePrefix("82").removePrefix("0")
        return digits.take(MAX_DIGITS)
    }

    /**
     * 정규화된 숫자열이 전화번호 꼴인지.
     * 010…은 정확히 11자리, 그 밖의 01…은 10~11자리, 나머지는 9~11자리이거나 1로 시작하는 8자리.
     */
    fun isPlausible(digits: String): Boolean = when {
        digits.startsWith("010") -> digits.length == MAX_DIGITS
        digits.startsWith("01") -> digits.length in 10..MAX_DIGITS
        else -> digits.length in 9..MAX_DIGITS || (digits.length == 8 && digits.startsWith("1"))
    }

    /**
     * 숫자열을 하이픈 포맷으로.
     * 지역번호(02), 1로 시작하는 번호, 01X 번호, 그 밖의 번호를 자리수별로 나누고,
     * 나누는 규칙이 없는 경우는 KoreanFormat.phone에 위임한다.
     */
    fun format(raw: String): String {
        val d = raw.filter { it.isDigit() }
        val n = d.length
        if (n == 0) return ""
        // Input longer than 11 digits comes back as bare digits.
        if (n > MAX_DIGITS) return d
        val base = KoreanFormat.phone(d)
        return when {
            d.startsWith("02") -> when {
                n <= 2 -> d
                n <= 5 -> "02-" + d.substring(2)
                n <= 9 -> "02-" + d.substring(2, 5) + "-" + d.substring(5)
                n == 10 -> base
                else -> "02-" + d.substring(2, 6) + "-" + d.substring(6)
            }

            // This branch must come before the next one, which would also catch numbers starting
            // with 1. Eight digits go to KoreanFormat.phone, and other lengths split as 4 digits
            // then the rest.
            d.startsWith("1") -> when {
                n <= 4 -> d
                n == 8 -> base
                else -> d.substring(0, 4) + "-" + d.substring(4)
            }

            !d.startsWith("01") -> when {
                n <= 3 -> d
                n <= 6 -> d.substring(0, 3) + "-" + d.substring(3)
                // For example, 0311234567 becomes 031-123-4567, and 11 digits split as 3-4-4.
                n <= 10 -> d.substring(0, 3) + "-" + d.substring(3, 6) + "-" + d.substring(6)
                else -> d.substring(0, 3) + "-" + d.substring(3, 7) + "-" + d.substring(7)
            }

            else -> when {
                n <= 3 -> d
                n <= 7 -> d.substring(0, 3) + "-" + d.substring(3)
                // A 10-digit 010 number is grouped 3-4-3, so 0101234567 becomes 010-1234-567.
                // Other 10-digit 01X numbers go to KoreanFormat.phone.
                n <= 9 || (n == 10 && d.startsWith("010")) ->
                    d.substring(0, 3) + "-" + d.substring(3, 7) + "-" + d.substring(7)
                else -> base
            }
        }
    }

    /** 저장된 숫자열을 화면 표시용으로. 비어 있으면 빈 문자열. */
    fun display(digits: String): String {
        if (digits.isBlank()) return ""
        return format(digits)
    }
}
