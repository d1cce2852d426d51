package com.velnerio.feature.lesson.member

/** 예약 탭 전체를 막는 안내(회원 기록이나 담당 프로가 없을 때). */
data class BookingBlocker(val message: String)
