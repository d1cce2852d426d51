package com.velnerio.feature.lesson

/**
 * 예약 한 건의 일곱 상태 문자열.
 */
object BookingStatus {
    /**
     * These are compared as exact lowercase strings. statusLabel returns any other value
     * unchanged.
     */
    const val REQUESTED = "requested"
    const val CONFIRMED = "confirmed"
    const val DONE = "done"
    const val NO_SHOW = "no_show"
    const val CANCELLED = "cancelled"
    const val DECLINED = "declined"
    const val EXPIRED = "expired"

    /** 아직 살아 있는 예약(요청 중 또는 확정). 다가오는 수강의 기준. */
    fun isLive(status: String): Boolean = status == REQUESTED || status == CONFIRMED
}
