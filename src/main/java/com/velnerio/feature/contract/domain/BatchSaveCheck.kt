package com.velnerio.feature.contract.domain

/** 결과 묶음 저장 전 확인. */
sealed interface BatchSaveCheck {
    /** 아직 저장할 수 없음. */
    data object Busy : BatchSaveCheck
    /** 저장할 것이 없음. */
    data object Empty : BatchSaveCheck
    /** [id] 항목은 [message] 이유로 저장 불가. */
    data class Invalid(val id: Int, val message: String) : BatchSaveCheck
    /** 비어 있는 [blankIds]를 거를지 확인이 필요함. */
    data class NeedsSkip(val blankIds: List<Int>, val saveIds: List<Int>) : BatchSaveCheck
    /** 그냥 바로 저장해도 됨. */
    data class Ready(val saveIds: List<Int>) : BatchSaveCheck
}
