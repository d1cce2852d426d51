package com.velnerio.feature.inventory.model

import java.time.DateTimeException
import java.time.LocalDate
import java.util.Locale

/** 추가 탭 입력란의 숫자/날짜 포맷 보정. */
object DraftText {
    const val MAX_MEMO = 500

    // 금액 숫자열의 최대 자리수.
    private const val MAX_AMOUNT_DIGITS = 13

    /** 숫자가 아닌 문자는 지우고, 값은 8자리로 제한 — 입력 중에는 유효성을 강제하지 않는다. */
    fun sanitizeDateDigits(raw: String): String =
        raw.filter { it.isDigit() }.take(8)

    /** 금액 숫자열 보정 — 숫자만 남기고 leading zero를 떼어낸다(전부 0이면 "0"). */
    fun sanitizeAmountDigits(raw: String): String {
        // Zeros are stripped before the 13-digit cap, so leading zeros never use up digits:
        // "000123" becomes "123", "00" becomes "0".
        val digits = raw.filter { it.isDigit() }.let { trimmed ->
            if (trimmed.length > 1) trimmed.trimStart('0').ifEmpty { "0" } else trimmed
        }
        return digits.take(MAX_AMOUNT_DIGITS)
    }

    /** 항목 글자수 제한(5000자) */
    fun sanitizeItemsText(raw: String, previous: String = ""): String =
        if (raw.length > 5000 && raw.length > previous.length) {
            // 한도를 넘겨 늘어난 입력은 한도까지 잘라 담고,
            // 이전 값이 이미 한도에 차 있으면 이전 값을 유지한다
            if (previous.length >= 5000) previous
            else raw.take(5000)
        } else {
            // Edits that keep or shorten the length pass through even above 5000, so an over-long
            // value is never lengthened.
            raw
        }

    /** 날짜를 8자리 숫자열(yyyyMMdd)로 바꾼다. */
    fun dateToDigits(date: LocalDate): String =
        "%04d%02d%02d".format(Locale.ROOT, date.year, date.monthValue, date.dayOfMonth)

    /** 8자리 숫자열을 날짜로 파싱. 자리수 미달·형식 오류·실제 존재하지 않는 날짜(2/30 등)를 모두 null로 — 예외를 던지지 않는다. */
    fun parseDateDigits(digits: String): LocalDate? {
        // This check keeps toInt from throwing NumberFormatException, which the catch below does
        // not handle.
        if (digits.length != 8 || !digits.all { it.isDigit() }) return null
        return try {
            LocalDate.of(digits.substring(0, 4).toInt(), digits.substring(4, 6).toInt(), digits.substring(6, 8).toInt())
        } catch (e: DateTimeException) {
            null
        }
    }

    /** 날짜 숫자열(최대 8자리)을 "yyyy-MM-dd" 표시열로 — 4·6번째 자리 앞에 '-'를 끼운다. */
    fun formatDateDigits(digits: String): String {
        val out = StringBuilder()
        digits.take(8).forEachIndexed { i, c ->
            if (i == 4 || i == 6) out.append('-')
            out.append(c)
        }
        return out.toString()
    }

    /** 숫자열에 세 자리마다 쉼표를 끼운다(예: "9500" → "9,500"). */
    fun groupThousands(digits: String): String {
        if (digits.length <= 3) return digits
        val out = StringBuilder()
        val head = digits.length % 3
        // head is the size of the first group: "1234567" has head 1 and gives "1,234,567"; with
        // head 0, "123456" gives "123,456".
        digits.forEachIndexed { i, c ->
            if (i != 0 && (i - head) % 3 == 0) out.append(',')
            out.append(c)
        }
        return out.toString()
    }

    /** 포매터가 끼어든 표시열에서 offset번째 숫자(원본 기준) 뒤의 커서 위치 */
    fun originalToTransformed(formatted: String, offset: Int): Int {
        if (offset <= 0) return 0
        var seen = 0
        // In "2024-05-01", offset 5 is the digit at index 5 and returns 6; offsets beyond the
        // digit count return the full length.
        formatted.forEachIndexed { i, c ->
            if (c.isDigit()) {
                seen++
                if (seen == offset) return i + 1
            }
        }
        return formatted.length
    }

    /** 표시열 커서 위치의 원본 기준 숫자 오프셋 — 포매터는 숫자가 아닌 구분자만 끼우므로 그 앞 숫자 개수가 곧 오프셋 */
    fun transformedToOriginal(formatted: String, offset: Int): Int =
        formatted.take(offset.coerceIn(0, formatted.length)).count { it.isDigit() }
}
