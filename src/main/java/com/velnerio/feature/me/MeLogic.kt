package com.velnerio.feature.me

import com.velnerio.core.server.ServerError
import com.velnerio.core.server.ServerErrorCode
import com.velnerio.core.ui.components.FlexFailure
import com.velnerio.core.ui.time.SeoulTime
import java.text.NumberFormat
import java.util.Locale

/**
 * Pure, testable transforms for the me-tab surface. Every `when` over server strings has an
 * explicit `else`.
 */
object MeLogic {
    const val NO_PROFILE = "아직 회원 기록이 연결되지 않았어요. 가게에 말씀해 주세요."
    const val NO_PRO = "담당 프로님이 정해지면 예약하고 대화할 수 있어요."

    /** Level code → Korean label, null for unknown codes. */
    fun levelLabel(level: String?): String? = when (level) {
        "intro" -> "입문"
        "beginner" -> "초급"
        "intermediate" -> "중급"
        "advanced" -> "상급"
        else -> null
    }

    /**
     * Unknown method names pass through unchanged.
     */
    fun paymentLabel(name: String): String = when (name) {
        "CARD" -> "카드"
        "CASH" -> "현금"
        "TRANSFER" -> "이체"
        "OTHER" -> "기타"
        else -> name
    }

    /**
     * An empty method list joins to "", which shows the placeholder.
     */
    fun methodsText(contract: MyContract): String =
        contract.paymentMethods.joinToString(" · ") { paymentLabel(it) }.ifBlank { "결제방식 없음" }

    /** e.g. "1,200,000원". */
    fun amountText(amount: Long?): String =
        if (amount != null) "${NumberFormat.getNumberInstance(Locale.KOREA).format(amount)}원" else "금액 없음"

    /** Contract date when set and parseable, else the creation date. */
    fun contractDateText(contract: MyContract): String {
        // An unparseable contract date falls back to the creation date as well.
        val date = contract.contractDate?.let { SeoulTime.parseDate(it) }
            ?: SeoulTime.date(contract.createdAt)
        return "${date.year}년 ${SeoulTime.shortDate(date)}"
    }

    /** Newest first: by contract date, then by creation time. */
    fun sortContracts(items: List<MyContract>): List<MyContract> =
        items.sortedWith(
            compareByDescending<MyContract> { it.contractDate ?: "" }
                .thenByDescending { it.createdAt },
        )

    /** Display formatting only: 11 digits → 3-4-4, 10 digits → 3-3-4, else raw. */
    fun phoneText(digits: String?): String {
        // Null or blank input shows "-".
        val d = digits?.takeIf { it.isNotBlank() } ?: return "-"
        return when (d.length) {
            // "01012345678" → "010-1234-5678".
            11 -> "${d.substring(0, 3)}-${d.substring(3, 7)}-${d.substring(7)}"
            // "0212345678" → "021-234-5678".
            10 -> "${d.substring(0, 3)}-${d.substring(3, 6)}-${d.substring(6)}"
            else -> d
        }
    }

    // region home-card copy

    fun nextLessonLine(booking: HomeBooking): String =
        "${SeoulTime.dayAndTime(booking.startAt)} · " + when (booking.status) {
            "confirmed" -> "확정"
            "requested" -> "신청함"
            else -> booking.status
        }

    /**
     * An unparseable lesson date gets the generic title.
     */
    fun noteTitle(note: HomeNote): String =
        SeoulTime.parseDate(note.lessonDate)?.let { "${SeoulTime.shortDate(it)} 레슨 기록" }
            ?: "최근 레슨 기록"

    /**
     * Priority is homework, then comments, then practiced. Comments are not blank-filtered above,
     * so the final filter skips a blank one and falls through to practiced.
     */
    fun noteHighlight(note: HomeNote): String? = listOfNotNull(
        note.homework?.takeIf(String::isNotBlank)?.let { "숙제: $it" },
        note.comments,
        note.practiced?.takeIf(String::isNotBlank)?.let { "연습: $it" },
    ).firstOrNull { !it.isNullOrBlank() }

    // endregion

    // region AI capability copy

    /**
     * Maps a server `reason` code to member-facing copy. Unknown reasons are shown as-is only
     * when they contain Hangul; anything else falls back to a generic message.
     */
    fun aiReasonText(reason: String?): String {
        val text = reason?.trim().orEmpty()
        // A null reason becomes "" after trim and gets the generic message. The range check covers
        // precomposed Hangul syllables only.
        return when (text) {
            "ai_key_missing" -> "가게에서 아직 AI를 설정하지 않았어요"
            "ai_key_invalid" -> "가게의 AI 설정을 확인하고 있어요"
            "limit_reached" -> "정해진 AI 사용 한도를 다 썼어요"
            "forbidden" -> "AI 비서를 쓸 수 있는 권한이 아직 없어요"
            else -> if (text.any { it in '\uAC00'..'\uD7A3' }) text else "지금은 쓸 수 없어요"
        }
    }

    /** "오늘 1,200원 / 50,000원" — null when there is no daily limit. */
    fun aiUsageText(todayKrw: Long, dailyLimit: Long?): String? =
        dailyLimit?.let {
            "오늘 ${NumberFormat.getNumberInstance(Locale.KOREA).format(todayKrw)}원 / " +
                "${NumberFormat.getNumberInstance(Locale.KOREA).format(it)}원"
        }

    // endregion
}

/**
 * Only NETWORK-coded errors set FlexFailure's second flag.
 */
fun ServerError.toFailure(): FlexFailure = FlexFailure(message, code == ServerErrorCode.NETWORK)
