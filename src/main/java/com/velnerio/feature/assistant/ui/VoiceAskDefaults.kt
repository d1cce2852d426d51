package com.velnerio.feature.assistant.ui

object VoiceAskDefaults {
    /**
     * Each example is shown for this long before the next one; 3_000L is 3 seconds.
     */
    const val CycleMillis = 3_000L

    /**
     * This is the fallback for null, blank or unrecognised modes in examplesFor.
     */
    val examples =
        listOf("“11월 3일 재고 보여줘”", "“떡볶이 몇 개 들어왔어?”", "“홍길동 님 계약서 보여줘”", "“이번 달 계약 몇 건이야?”")

    // 회원관리 모드 예시.
    val MemberExamples = listOf("“11월 13일 오후 4시로 예약해줘”", "“다음 레슨 언제야?”", "“프로님께 조금 늦는다고 보내줘”", "“내 스코어 어떻게 변했어?”")

    // 레슨관리 모드 예시.
    val ProExamples = listOf("“오늘 레슨 알려줘”", "“새 예약 신청 있어?”", "“김철수 회원 지난 레슨 기록 보여줘”", "“내일 오후 비는 시간 알려줘”")

    /** [mode]별 예시 멘트 — "member"·"pro"(대소문자·앞뒤 공백 무시), 그 밖에는 기본 예시. */
    fun examplesFor(mode: String?): List<String> = when (mode?.trim()?.lowercase()) {
        "member" -> MemberExamples
        "pro" -> ProExamples
        else -> examples
    }
}
