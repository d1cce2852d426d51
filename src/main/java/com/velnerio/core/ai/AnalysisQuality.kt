/*
 * Three analysis quality levels, each with label and description text; DEFAULT points to STANDARD.
 */
package com.velnerio.core.ai

/**
 * 메시지 분석 품질.
 */
enum class AnalysisQuality(val label: String, val description: String) {
    STANDARD("보통", "빠르고 저렴하게 읽어요 (기본)"),

    HIGH("정확하게", "글씨가 흐리거나 손글씨가 있어도 꼼꼼히 읽어요"),

    MAX("최고 정확도", "가장 꼼꼼하지만 느리고 사용량이 많아요");

    companion object {
        val DEFAULT: AnalysisQuality = STANDARD
    }
}
