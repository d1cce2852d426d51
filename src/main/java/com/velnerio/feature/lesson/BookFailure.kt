package com.velnerio.feature.lesson

/**
 * 예약 요청 실패 분류.
 */
sealed interface BookFailure {
    /**
     * Every case carries a message, so callers can show any failure without branching on its type.
     */
    val message: String

    /** 다른 예약이 먼저 들어옴 — 즉시 재선택. nearest = 근접 빈 슬롯 시각. */
    data class SlotTaken(
        val nearest: List<Long>,
        override val message: String = SLOT_TAKEN_MESSAGE,
    ) : BookFailure

    /** 슬롯이 닫혀 있음. nearest = 근접 슬롯 시각. */
    data class SlotClosed(val nearest: List<Long>, override val message: String) : BookFailure

    /** 이용 한도 제한. */
    data class Limit(override val message: String) : BookFailure

    /** 프로필 미설정 차단. */
    data class NoProfile(override val message: String) : BookFailure

    /** 그 외 — 메시지 표시. offline=true면 네트워크 단절. */
    data class Other(override val message: String, val offline: Boolean = false) : BookFailure

    companion object {
        /**
         * Default message for SlotTaken; the other cases take theirs from the caller.
         */
        const val SLOT_TAKEN_MESSAGE = "방금 다른 예약이 들어왔어요."
    }
}
