package com.velnerio.core.export

/**
 * 표. [weights] 의 비율로 열 너비를 나눈다.
 *
 * @param weights 열 너비 비율. 기본은 균등.
 * @param alignRight 우측 정렬할 열 인덱스.
 * @param totals 지정 시 마지막에 붙는 합계 행.
 */
data class PdfTable(
    val headers: List<String>,
    val rows: List<List<String>>,
    val weights: List<Float> = headers.map { 1f },
    val alignRight: Set<Int> = emptySet(),
    val totals: List<String>? = null,
)
