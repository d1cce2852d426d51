package com.velnerio.core.scan

/** 판독이 도는 동안 진행 오버레이에 보여 줄 문구와 단계 목록. */
object AnalysisProgressDefaults {
    /**
     * These texts are constants; they stay the same while the steps advance.
     */
    const val Title = "AI가 내용을 읽고 있어요"
    const val Subtitle = "스캔한 내용을 읽고 표로 정리하고 있어요. 잠시만 기다려 주세요."
    const val CancelText = "분석 취소"

    // 차례대로 보여 줄 진행 단계 라벨.
    val Steps = listOf("글자 찾는 중", "AI가 읽는 중", "정리하는 중")
}
