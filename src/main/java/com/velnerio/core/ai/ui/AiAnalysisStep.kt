package com.velnerio.core.ai.ui

/**
 * 분석 진행 단계: 글자 찾기 → AI로 내용 읽기 → 표로 정리.
 * [label]은 단계 라벨, [activeLabel]은 진행 중일 때의 라벨,
 * [headline]은 지금 어디쯤 왔는지 알리는 한 줄 카피.
 */
enum class AiAnalysisStep(val label: String, val activeLabel: String, val headline: String) {
    /**
     * Constants are declared in the same order as the progression above.
     */
    FindingText("글자 찾기", "글자 찾는 중", "글자를 찾고 있어요"),
    Reading("AI가 내용 읽기", "AI가 읽는 중", "AI가 읽고 있어요"),
    Organizing("표로 정리하기", "정리하는 중", "거의 다 됐어요"),
}
