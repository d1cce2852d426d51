package com.velnerio.feature.lesson

import com.velnerio.core.server.ServerError
import com.velnerio.core.server.ServerErrorCode
import com.velnerio.core.ui.time.SeoulTime
import kotlinx.datetime.LocalDate

/**
 * 수강 예약 판단과 문구를 내는 순수 함수들.
 *
 * 서울 표기는 SeoulTime 한 곳으로 모은다.
 */
object BookingLogic {

    /** 상태를 짧은 이름으로. 모르는 상태는 그대로 돌려준다. */
    fun statusLabel(booking: Booking): String {
        return when (booking.status) {
            BookingStatus.REQUESTED -> "신청함"
            BookingStatus.CONFIRMED -> "확정"
            BookingStatus.DONE -> "완료"
            BookingStatus.NO_SHOW -> "안 옴"
            BookingStatus.CANCELLED -> "취소됨"
            BookingStatus.DECLINED -> "거절됨"
            BookingStatus.EXPIRED -> "기간 지남"
            else -> booking.status
        }
    }

    /**
     * 상태별로 짧은 설명. 모르는 상태는 null.
     * 취소와 거절은 사유가 있으면 그대로 보여 준다.
     */
    fun memberHint(booking: Booking): String? {
        return when (booking.status) {
            BookingStatus.REQUESTED -> "프로님이 수락하면 확정돼요."
            BookingStatus.CONFIRMED -> "예약이 확정됐어요."
            BookingStatus.DONE -> "레슨을 마쳤어요."
            BookingStatus.NO_SHOW -> "레슨에 오지 않은 것으로 표시됐어요."
            BookingStatus.EXPIRED -> "프로님이 답하기 전에 시간이 지났어요."
            // A blank or missing cancel reason gives null, so no hint line is shown, unlike
            // DECLINED below.
            BookingStatus.CANCELLED -> booking.cancelReason?.takeIf { it.isNotBlank() }
                ?.let { "사유: $it" }
            // The fallback after ?: covers both a null and a blank decline reason.
            BookingStatus.DECLINED -> booking.declineReason?.takeIf { it.isNotBlank() }
                ?.let { "사유: $it" } ?: "프로님이 이번 신청은 받을 수 없대요."
            else -> null
        }
    }

    /** 누가 취소했는지를 보는 사람 기준으로 한 줄. */
    fun cancelledByText(booking: Booking, viewerIsMember: Boolean): String? {
        return when (booking.cancelledBy) {
            "member" -> if (viewerIsMember) "내가 취소했어요" else "회원이 취소했어요"
            "pro" -> if (viewerIsMember) "프로님이 취소했어요" else "내가 취소했어요"
            "admin" -> "관리자가 취소했어요"
            else -> null
        }
    }

    /** 지금 취소할 수 있는지, 마감이 지났는지, 취소할 대상이 아닌지. */
    fun cancelState(booking: Booking, now: Long): CancelState {
        // A request is always cancellable, whatever canCancel or the deadline say.
        if (booking.status == BookingStatus.REQUESTED) return CancelState.Available
        if (booking.status == BookingStatus.CONFIRMED) {
            val deadline = booking.cancelDeadlineAt
            // A null deadline never counts as passed, so canCancel alone decides. At exactly the
            // deadline it is already too late.
            val passed = deadline != null && now >= deadline
            if (booking.canCancel && !passed) return CancelState.Available
            return CancelState.TooLate
        }
        return CancelState.None
    }

    enum class CancelState { Available, TooLate, None }

    /** 다가오는 수강과 그 뒤 기록을 나눈다. 라이브이고 아직 안 끝난 것이 다가오는 쪽. */
    fun isUpcoming(booking: Booking, now: Long): Boolean {
        // A booking whose endAt equals now is no longer upcoming. This is the same instant at
        // which needsMark turns true.
        return BookingStatus.isLive(booking.status) && booking.endAt > now
    }

    /** 시간 오름차순. 다음 수업이 가장 위. */
    fun upcoming(bookings: List<Booking>, now: Long): List<Booking> {
        return bookings.filter { isUpcoming(it, now) }.sortedBy { it.startAt }
    }

    /** 최신 순. 기록. */
    fun history(bookings: List<Booking>, now: Long): List<Booking> {
        // This is the exact complement of upcoming, so each booking lands in exactly one list.
        return bookings.filter { !isUpcoming(it, now) }.sortedByDescending { it.startAt }
    }

    /** 확정된 채로 끝난 것. 아직 결과 표시가 필요하다. */
    fun needsMark(booking: Booking, now: Long): Boolean {
        // Only CONFIRMED counts, so REQUESTED bookings that have ended are not flagged here.
        return booking.status == BookingStatus.CONFIRMED && booking.endAt <= now
    }

    /** 날짜 한 줄. 오늘부터 [count]일. */
    fun dateStrip(today: LocalDate, count: Int): List<LocalDate> = SeoulTime.days(today, count)

    /** 한 날짜의 예약 가능한 시작 슬롯. 없으면 빈 목록. */
    fun slotsOn(date: LocalDate, slots: Slots?): List<Slot> {
        // The day is matched by its ISO text, for example "2024-03-05". Only the first matching
        // day is used, and a missing day gives an empty list.
        return slots?.days?.firstOrNull { it.date == date.toString() }?.slots
            .orEmpty()
            .sortedBy { it.startAt }
    }

    /** 시작 시각과 길이. 프로 이름이 비어 있지 않으면 붙인다. */
    fun slotSummary(slot: Slot, minutes: Int, proName: String): String {
        val time = SeoulTime.dayAndTime(slot.startAt)
        // A blank name drops the whole " · … 프로" suffix.
        val who = if (proName.isBlank()) "" else " · $proName 프로"
        return "$time · ${minutes}분$who"
    }

    /**
     * 예약 실패를 화면이 가질 형태로. 자리가 찼거나 닫힌 경우에는
     * 가장 가까운 시간을 함께 담는다.
     */
    fun bookFailure(error: ServerError): BookFailure {
        // This is computed for every reason but only kept for slot_taken and slot_closed.
        val nearest = nearestOf(error.details)
        return when (error.reason) {
            "slot_taken" -> BookFailure.SlotTaken(nearest)
            "slot_closed" -> BookFailure.SlotClosed(nearest, error.message)
            "booking_limit" -> BookFailure.Limit(error.message)
            "no_main_pro" -> BookFailure.NoProfile(error.message.ifBlank { NO_PRO_MESSAGE })
            "no_member_profile" -> BookFailure.NoProfile(
                error.message.ifBlank { NO_PROFILE_MESSAGE }
            )
            else -> BookFailure.Other(error.message, error.code == ServerErrorCode.NETWORK)
        }
    }

    /** 가까운 시간들을 한 줄로. 비어 있으면 null. */
    fun nearestText(nearest: List<Long>): String? {
        if (nearest.isEmpty()) return null
        val times = nearest.joinToString(", ") { SeoulTime.dayAndTime(it) }
        return "가까운 시간: $times"
    }

    /**
     * 프로가 손으로 짠 시간을 그대로 막지 않고, 저장 전에 어디가 틀렸는지
     * 짚어 준다.
     */
    fun validateHours(hours: List<LessonHour>): String? {
        for (h in hours) {
            // The range checks run before the overlap check, so every window is well-formed when
            // they are compared.
            if (h.weekday !in 1..7) return "요일을 다시 확인해 주세요."
            if (h.startMin !in 0..1439) return "시간을 다시 확인해 주세요."
            // Here 1440 means midnight at the day's end, so 1380–1440 is a valid window.
            if (h.endMin !in 1..1440) return "시간을 다시 확인해 주세요."
            if (h.endMin <= h.startMin) return "${SeoulTime.weekdayName(h.weekday)}요일의 끝나는 시간이 시작보다 빨라요."
        }
        val byDay = hours.groupBy { it.weekday }
        for ((day, list) in byDay) {
            val sorted = list.sortedBy { it.startMin }
            for (i in 1 until sorted.size) {
                // Windows that only touch pass: 540–600 then 600–660 is fine. After sorting by
                // start, any overlap always shows between some neighbouring pair.
                if (sorted[i].startMin < sorted[i - 1].endMin) {
                    return "${SeoulTime.weekdayName(day)}요일에 시간이 겹쳐요."
                }
            }
        }
        return null
    }

    /** 한 요일의 열린 시간. 없으면 "쉬는 날". */
    fun hoursSummary(hours: List<LessonHour>, weekday: Int): String {
        val windows = hours.filter { it.weekday == weekday }.sortedBy { it.startMin }
        if (windows.isEmpty()) return "쉬는 날"
        return windows.joinToString(", ") { w ->
            val start = SeoulTime.minutesLabel(w.startMin)
            val end = SeoulTime.minutesLabel(w.endMin)
            // 같은 반나절이면 끝시각의 오전/오후는 생략한다. 자정(1440)은 다음 날이라 오전/오후를 붙인다.
            val e = if (w.endMin < 1440 && (w.startMin < 720) == (w.endMin < 720)) end.substringAfter(' ')
                    else end
            "$start ~ $e"
        }
    }

    /** "3시간 전까지" 같은 취소 마감 설명. 0이면 언제든 취소할 수 있다. */
    fun cutoffLabel(hours: Int): String {
        return if (hours == 0) "언제든 취소할 수 있어요" else "${hours}시간 전까지"
    }

    /** 최소 예약 간격을 사람이 읽는 말로. */
    fun leadLabel(minutes: Int): String {
        return when {
            minutes == 0 -> "바로 신청할 수 있어요"
            minutes < 60 -> "${minutes}분 전까지"
            // For example, 120 gives "2시간 전까지", while 90 falls through to "90분 전까지".
            minutes % 60 == 0 -> "${minutes / 60}시간 전까지"
            else -> "${minutes}분 전까지"
        }
    }

    // MARK: - 프로 정책

    /** 레슨 한 칸 길이 선택지(분). 20분부터 120분까지 10분 단위. */
    val lessonMinuteChoices: List<Int> = (20..120 step 10).toList()

    /** 마감 시각 선택지(시간 전). */
    val cancelCutoffChoices: List<Int> = listOf(0, 1, 2, 3, 6, 12, 24, 36, 48, 72)

    /** 최소 예약 간격 선택지(분). 0은 "바로 신청". */
    val minLeadChoices: List<Int> = listOf(0, 30, 60, 120, 180, 360, 720, 1440)

    /** 예약 창 선택지(일). */
    val windowDayChoices: List<Int> = listOf(7, 14, 21, 28, 42, 60)

    const val FREE_SLOT_MEMBER = "신청할 수 있어요"

    const val FREE_SLOT_PRO = "예약할 수 있어요"

    /** 취소 마감이 지났을 때의 안내. */
    const val LATE_CANCEL_MESSAGE = "취소할 수 있는 시간이 지났어요. 프로님께 메시지로 말씀해 주세요."

    /** 회원 기록이 아직 연결되지 않았을 때. */
    const val NO_PROFILE_MESSAGE = "아직 회원 기록이 연결되지 않았어요. 가게에 말씀해 주세요."

    /** 담당 프로가 아직 없을 때. */
    const val NO_PRO_MESSAGE = "담당 프로님이 정해지면 예약하고 대화할 수 있어요."

    /** 지금 예약을 받지 않을 때의 한 줄. */
    const val NOT_ACCEPTING_MESSAGE = "지금은 예약을 받지 않아요."

    /** 그날 예약할 자리가 없을 때. */
    const val NO_SLOTS_MESSAGE = "이날은 빈 시간이 없어요."
}
