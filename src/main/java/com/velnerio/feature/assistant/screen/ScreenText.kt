package com.velnerio.feature.assistant.screen

import kotlin.text.Regex

/**
 * AI(=타인)에 화면 텍스트를 보내기 전, 개인 정보 성격의 토큰을 마스킹한다.
 *
 * `sk-`로 시작하는 API 키, 국내/+82 전화번호 형식, 그리고 구분자가 섞인 10자리 이상의
 * 숫자열(날짜 열은 제외)을 가린다.
 */
internal object ScreenText {
    /** AI에 보낼 때 최대 길이(문자). */
    const val MAX_CHARS = 80

    /**
     * 화면 텍스트를 AI용으로 가공한다 — `clean` → `mask`(보안 토큰 마스킹) → 하드 절단.
     *
     * 비어 있으면 `""`다. 절단은 마스킹 **뒤**에 한다 — 마스킹이 길이를 바꿔도 항상 상한 안에 들고,
     * 토큰 경계가 잘려도 이미 가려진 뒤라 노출될 원문이 없다(최악이 `(키 가려짐)`이지
     * 키 조각이 아니다). 앞에서 자르면 가려질 토큰이 잘려 패턴을 놓칠 수 있어 순서가 중요하다.
     */
    fun forAi(text: String, max: Int = MAX_CHARS): String {
        val cleaned = clean(text)
        if (cleaned.isEmpty()) return ""
        val masked = mask(cleaned)
        // Keeps the result within max: for max 80, that is 79 characters plus the ellipsis, or
        // fewer if trailing spaces are trimmed. max must be at least 1.
        return if (masked.length <= max) masked else masked.take(max - 1).trimEnd() + "…"
    }

    /** 연속 공백(줄바꿈 포함)을 한 칸으로 접고 양끝을 친다. */
    fun clean(text: String): String = WHITESPACE.replace(text, " ").trim()

    /** 소문자 + 영·숫자만 남긴다(공백/기호 변형 무시). */
    fun normalize(text: String): String = text.lowercase().filter { it.isLetterOrDigit() }

    /** 화면 텍스트에서 API 키, 전화번호, 긴 번호를 가린다. */
    fun mask(text: String): String {
        // 전각 숫자를 ASCII 숫자로 바꾼다 — 아래 패턴이 전각 숫자도 잡도록 검사보다 먼저 한다.
        val normalized = text.map { if (it.code in 0xFF10..0xFF19) (it.code - 0xFF10 + '0'.code).toChar() else it }.joinToString("")
        var masked = SECRET_TOKEN.replace(normalized, "(키 가려짐)")
        masked = PHONE_IN_TEXT.replace(masked) { m -> "연락처(끝 ${lastDigits(m.value)})" }
        // This runs after the phone pass, so phone numbers keep their own label. Earlier labels
        // hold at most four digits, which is below the threshold.
        masked = NUMBER_CHAIN.replace(masked) { m ->
            val groups = DIGIT_GROUP.findAll(m.value).map { it.value }.toList()
            // Separators are not counted: 700101-1234567 has 13 digits and is masked, while 08-12
            // has 4 and passes.
            val digits = groups.sumOf { it.length }
            if (digits >= LONG_NUMBER_DIGITS && !isDateRun(groups)) "번호(끝 ${lastDigits(m.value)})" else m.value
        }
        return masked
    }

    private fun lastDigits(s: String): String = s.filter { it in '0'..'9' }.takeLast(4)

    /**
     * True only if every group from `from` onward is used up by YYYYMMDD, year-month-day or
     * year-month pieces. Each reading is tried in turn, and the next is tried when one fails.
     */
    private fun isDateRun(groups: List<String>, from: Int = 0): Boolean {
        if (from == groups.size) return true
        val first = groups[from]
        if (first.length == 8) {
            val y = first.take(4)
            val m = first.substring(4, 6)
            val d = first.takeLast(2)
            if (isDate(y, m, d) && isDateRun(groups, from + 1)) return true
        }
        if (from + 2 < groups.size && isDate(first, groups[from + 1], groups[from + 2])) {
            if (isDateRun(groups, from + 3)) return true
        }
        if (from + 1 < groups.size && isYear4(first) && isMonth(groups[from + 1])) {
            if (isDateRun(groups, from + 2)) return true
        }
        return false
    }

    /**
     * Lengths are checked before toInt(), so long digit groups cannot overflow it. Two-digit years
     * accept any value.
     */
    private fun isDate(year: String, month: String, day: String): Boolean =
        (isYear4(year) || year.length == 2) && isMonth(month) && day.length in 1..2 && day.toInt() in 1..31

    private fun isYear4(s: String): Boolean = s.length == 4 && s.toInt() in 1900..2099

    private fun isMonth(s: String): Boolean = s.length in 1..2 && s.toInt() in 1..12

    private val WHITESPACE = Regex("\\s+")

    // 0 또는 +82(선택적 (0)/0)로 시작하고, 지역/휴대폰 국번 뒤에 3~4자리와 4자리가 오는 전화번호.
    // 각 부분 사이의 구분자는 선택이다.
    private val PHONE_IN_TEXT = Regex("""(?<![\d+])\(?(?:\+?82$SEP(?:\(0\)|0)?$SEP|0)$AREA$SEP\d{3,4}$SEP\d{4}(?!\d)""")

    // 국내 지역번호/휴대폰 국번.
    private const val AREA = """(?:1[016789]|2|[3-6][1-5]|[5-8]0\d?)"""

    // 전화번호 부분 사이의 구분자(공백 포함) 0~4개.
    private const val SEPARATOR_CHARS = ".\\-‐‑‒–—―−－/_()·"
    private const val SEP = """[\s$SEPARATOR_CHARS]{0,4}"""

    // 구분자([.\-‐‑‒–—―−－/_()·])가 섞인 숫자열. 10자리 이상일 때만 마스킹한다 — SSN(700101-...)·
    // 카드(4×4)·계좌(3-2-6)를 잡고, 08-12처럼 짧은 월일과 12.5층/8.3억 같은 소수는 통과시킨다.
    private val NUMBER_CHAIN = Regex("(?<!\\d)\\d+(?:[$SEPARATOR_CHARS]{1,2}\\d+)*")
    private val DIGIT_GROUP = Regex("\\d+")

    // `sk-`로 시작하는 API 키(접두사 뒤 6자 이상).
    private val SECRET_TOKEN = Regex("""\bsk-[A-Za-z0-9_\-]{6,}""")

    /** 이 자릿수 이상 구분자 숫자열을 개인 번호로 본다(날짜 열은 제외). */
    const val LONG_NUMBER_DIGITS = 10
}
