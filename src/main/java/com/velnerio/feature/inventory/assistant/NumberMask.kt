package com.velnerio.feature.inventory.assistant

/**
 * 텍스트에서 전화번호와, 숫자 합계가 10자리 이상인 숫자 사슬(계좌·카드 번호 등)을 마스킹한다.
 * 둘 다 "마지막 4자리"만 남기고 가려, 어떤 번호인지 사용자가 구분할 수는 있다.
 */
object NumberMask {

    /** 숫자 사슬을 마스킹하는 최소 숫자 자릿수. */
    const val LONG_NUMBER_DIGITS = 10

    /** 한국 국내번호 구분선 문자. */
    private const val SEPARATOR_CHARS = ".\\-‐‑‒–—―−－/_()·"

    /** 한국 국내번호 구분선(공백 포함, 0~4자). */
    private const val SEP = "[\\s${SEPARATOR_CHARS}]{0,4}"

    /**
     * 국내 휴대전화·지역번호(02, 010, 011 …)·인터넷전화(050) 번호. `+82` 국가번호와 구분선·괄호를
     * 끼워 쓴 변형도 한 규칙으로 묶는다. 마스킹 뒤엔 "연락처(끝 1234)"처럼 마지막 네 자리가 남는다.
     */
    private const val AREA = "(?:1[016789]|2|[3-6][1-5]|[5-8]0\\d?)"
    /**
     * The lookarounds stop a match from starting inside a number or after "+", or ending before
     * another digit. "010-1234-5678" becomes "연락처(끝 5678)".
     */
    private val PHONE_IN_TEXT = Regex("(?<![\\d+])\\(?(?:\\+?82$SEP(?:\\(0\\)|0)?$SEP|0)$AREA${SEP}\\d{3,4}${SEP}\\d{4}(?!\\d)")

    /**
     * 숫자 그룹이 구분선 1~2자로 이어진 사슬. 그룹 자릿수 합이 [LONG_NUMBER_DIGITS] 이상이고
     * 날짜 모양이 아니면 마스킹한다.
     */
    // 날짜 예외는 사슬 통째가 아니라 사슬의 각 그룹 위치에서 판정한다([isDateRun]).
    private val NUMBER_CHAIN = Regex("(?<!\\d)\\d+(?:[.\\-‐‑‒–—―−－/_()·]{1,2}\\d+)*")
    private val DIGIT_GROUP = Regex("\\d+")

    /** 풀각(전각) 숫자를 반각으로 접는다 — `０２-１２３-４５６７`을 전화번호로 인식해야 한다. 풀각 문장부호(．－/ 등)는 적용 대상이 아니다. */
    private const val FULLWIDTH_ZERO = '\uFF10'
    private const val FULLWIDTH_NINE = '\uFF19'
    /**
     * This is the distance from fullwidth to ASCII digits, so '５' minus it gives '5'.
     */
    private const val FULLWIDTH_DIGIT_SHIFT = '０' - '0'

    fun mask(text: String): String {
        // Text with no digits at all is returned unchanged.
        if (text.none { it.isDigit() }) return text
        val normalized = buildString(text.length) {
            for (c in text) {
                append(if (c in FULLWIDTH_ZERO..FULLWIDTH_NINE) c - FULLWIDTH_DIGIT_SHIFT else c)
            }
        }
        // 마스킹 토큰은 매치한 부분에 든 숫자의 마지막 네 자리로 정한다(표기가 달라도 같은 번호는 같은 토큰).
        val withoutPhones = PHONE_IN_TEXT.replace(normalized) { match -> "연락처(끝 ${lastDigits(match.value)})" }
        // This runs after the phone pass, so a "연락처(끝 1234)" token holds only four digits and is
        // never masked again. "20240115-20240131" has 16 digits but splits into two YYYYMMDD
        // groups, so it stays.
        return NUMBER_CHAIN.replace(withoutPhones) { match ->
            val groups = DIGIT_GROUP.findAll(match.value).map { it.value }.toList()
            // 사슬 전체가 날짜 조각으로만 나뉠 때만 원문을 남긴다.
            if (groups.sumOf { it.length } >= LONG_NUMBER_DIGITS && !isDateRun(groups)) {
                "번호(끝 ${lastDigits(match.value)})"
            } else {
                match.value
            }
        }
    }

    /**
     * This counts only ASCII digits, which is enough because fullwidth digits were folded first.
     * "+82 10-1234-5678" gives "5678".
     */
    private fun lastDigits(text: String): String = text.filter { it in '0'..'9' }.takeLast(4)

    /** [atGroup]부터 나머지 그룹이 모두 날짜 모양 조각으로 나뉘는지. */
    private fun isDateRun(groups: List<String>, atGroup: Int = 0): Boolean {
        // Every group has been taken as a date piece.
        if (atGroup == groups.size) return true
        val group = groups[atGroup]
        // 붙여 쓴 YYYYMMDD 한 그룹.
        if (group.length == 8 &&
            isDate(group.take(4), group.substring(4, 6), group.takeLast(2)) &&
            isDateRun(groups, atGroup + 1)
        ) return true
        // 구분형 YY(YY), MM, DD 세 그룹.
        if (atGroup + 2 < groups.size &&
            isDate(group, groups[atGroup + 1], groups[atGroup + 2]) &&
            isDateRun(groups, atGroup + 3)
        ) return true
        // YYYY, MM 두 그룹.
        return atGroup + 1 < groups.size &&
            isYear4(group) && isMonth(groups[atGroup + 1]) && isDateRun(groups, atGroup + 2)
    }

    /**
     * The length checks run before toInt, so an over-long group never reaches the parse.
     */
    private fun isDate(year: String, month: String, day: String): Boolean =
        (isYear4(year) || year.length == 2) && isMonth(month) && day.length in 1..2 && day.toInt() in 1..31

    private fun isYear4(text: String): Boolean {
        // Checking the length first keeps long digit groups from overflowing Int.
        if (text.length != 4) return false
        val y = text.toInt()
        return y in 1900..2099
    }

    private fun isMonth(text: String): Boolean = text.length in 1..2 && text.toInt() in 1..12
}
