package com.velnerio.feature.account.common

import com.velnerio.core.common.KoreanFormat
import java.time.Instant
import java.time.ZoneId

/**
 * 계정 화면들이 공유하는 표시 변환기.
 */
object AccountText {
    // 날짜·시각 표시는 서울 시간 기준.
    private val seoul = ZoneId.of("Asia/Seoul")

    /**
     * Any count of zero or less shows the plain re-login notice.
     */
    fun logoutMessage(unsent: Int): String =
        if (unsent > 0) {
            "아직 서버에 안 올라간 기록이 ${unsent}개 있어요. 로그아웃하면 이 기록은 지워져요."
        } else {
            "다시 쓰려면 아이디와 비밀번호로 로그인해야 해요."
        }

    /**
     * 역할 코드 → 한국어 이름. 모르는 코드는 원문 그대로 둡니다.
     */
    fun roleLabel(role: String): String =
        when (role) {
            "member" -> "회원"
            "pro" -> "프로"
            "admin" -> "관리자"
            "staff" -> "직원"
            else -> role
        }

    /**
     * 맨 뒤 글자의 받침에 따라 조사를 붙인다 — "회원으로" / "프로로". 받침이 없거나 ㄹ받침이거나
     * 한글이 아니면 "로", 그 외 받침이 있으면 "으로". 이름이 비어 있으면 조사 없이 돌려준다.
     */
    fun asRole(role: String): String = roleLabel(role).let { label ->
        val last = label.lastOrNull() ?: return@let label
        // Hangul syllables start at 0xAC00 and each has 28 final-consonant slots. For example, '원'
        // gives 6864 % 28 = 4, so "회원으로", and '로' gives 3164 % 28 = 0, so "프로로".
        val jong = last.code.minus(0xAC00).takeIf { it in 0..11171 }?.rem(28) ?: 0
        // 한글이 아니거나 받침 없음(0)·ㄹ받침(8)이면 "로", 그 외 받침이 있으면 "으로".
        if (jong == 0 || jong == 8) "${label}로" else "${label}으로"
    }

    /**
     * 내 역할들을 "관리자 · 직원 · 프로" 한 줄로. admin, staff, pro 순서가 앞에 오고 알 수 없는 코드가 뒤에 붙는다.
     * member는 다른 역할이 하나도 없을 때만 표시한다.
     */
    fun rolesText(roles: List<String>): String {
        val order = listOf("admin", "staff", "pro")
        // The output order comes from `order`, not from the input. For example, ["member", "pro",
        // "x"] gives "프로 · x".
        val sorted = order.filter { it in roles } + roles.filter { it !in order && it != "member" }
        // An empty list or one holding only "member" shows "회원".
        val ordered = sorted.ifEmpty { listOf("member") }
        return ordered.joinToString(" · ") { roleLabel(it) }
    }

    /**
     * 전화번호 하이픈 표시. 숫자만 남긴 뒤 11자리는 3-4-4, 10자리는 3-3-4로 나누고, 그 외엔 숫자만 남긴 값을 그대로 둔다.
     */
    fun phone(digits: String?): String {
        // Null and non-digit input both end up empty. For example, "010-1234-5678" keeps 11 digits
        // and prints as "010-1234-5678".
        val d = digits?.filter { it.isDigit() }.orEmpty()
        return when {
            d.isEmpty() -> "번호 확인 필요"
            d.length == 11 -> "${d.substring(0, 3)}-${d.substring(3, 7)}-${d.substring(7)}"
            d.length == 10 -> "${d.substring(0, 3)}-${d.substring(3, 6)}-${d.substring(6)}"
            else -> d
        }
    }

    /**
     * 역할 신청 status 코드 → 한국어. 모르는 코드는 원문 그대로.
     */
    fun requestStatus(status: String): String = when (status) {
        "pending" -> "승인 대기"
        "rejected" -> "거절됨"
        "approved" -> "승인됨"
        else -> status
    }

    /**
     * AI 기능 코드 → 한국어. 모르는 코드는 원문 그대로.
     */
    fun feature(feature: String): String = when (feature) {
        "contract_scan" -> "계약서 스캔"
        "inventory_scan" -> "재고 스캔"
        "key_test" -> "연결 확인"
        "assistant" -> "AI 비서"
        else -> feature
    }

    fun won(amount: Long): String = KoreanFormat.won(amount)

    /** 한도 표기. null이나 0 이하는 "제한 없음". */
    fun limit(amount: Long?): String =
        if (amount == null || amount <= 0) "제한 없음" else KoreanFormat.won(amount)

    fun date(epochMillis: Long?): String? {
        // Zero and negative values count as no date, the same as null.
        if (epochMillis == null || epochMillis <= 0) return null
        val d = Instant.ofEpochMilli(epochMillis).atZone(seoul).toLocalDate()
        return "${d.year}년 ${d.monthValue}월 ${d.dayOfMonth}일"
    }

    fun dateTime(epochMillis: Long?): String? {
        if (epochMillis == null || epochMillis <= 0) return null
        val t = Instant.ofEpochMilli(epochMillis).atZone(seoul)
        // Pads to two digits, so 9:05 shows as "09:05" and not "9:5".
        val h = t.hour.toString().padStart(2, '0')
        val m = t.minute.toString().padStart(2, '0')
        return "${t.monthValue}월 ${t.dayOfMonth}일 $h:$m"
    }

    /** 이번 달 1일~오늘 (ISO 날짜 문자열). */
    fun monthRange(nowMillis: Long): Pair<String, String> {
        val today = Instant.ofEpochMilli(nowMillis).atZone(seoul).toLocalDate()
        // Both are ISO yyyy-MM-dd strings, and on the 1st of the month they are equal.
        return today.withDayOfMonth(1).toString() to today.toString()
    }

    /** 끝 4자만 두고 가립니다. 4자 이하면 전부 가립니다. */
    fun maskKey(text: String): String =
        if (text.length <= 4) "•".repeat(text.length) else ("•".repeat(text.length - 4) + text.takeLast(4))
}
