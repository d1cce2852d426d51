package com.velnerio.feature.contract.domain

/**
 * 회원 목록 정렬.
 */
enum class MemberSort(val label: String) {
    /**
     * Each label is the Korean text naming that sort order.
     */
    RECENT("최근 계약순"),
    NAME("이름순"),
}
