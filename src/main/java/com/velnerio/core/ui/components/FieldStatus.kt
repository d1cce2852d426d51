package com.velnerio.core.ui.components

/** 필드 값의 세 가지 상태. */
sealed interface FieldStatus {
    /** 정상 값. */
    data object Normal : FieldStatus

    /** 추정값 — 사용자 확인 권장. */
    data class Uncertain(val message: String = "확인 필요") : FieldStatus

    /** 잘못된 값 — 다시 확인 필요. */
    data class Error(val message: String = "다시 확인해 주세요") : FieldStatus
}
