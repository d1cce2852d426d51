package com.velnerio.feature.inventory.model

import com.velnerio.core.common.NormRect
import java.time.LocalDate

/**
 * 추가 탭 입력 초안에 대한 입력 이벤트.
 */
sealed interface DraftEvent {
    /** 날짜 8자리 숫자 입력. */
    data class DateDigits(val value: String) : DraftEvent

    /** 달력에서 직접 고른 날짜. null은 선택 취소. */
    data class DatePicked(val date: LocalDate?) : DraftEvent

    /** 금액 숫자열 입력. */
    data class AmountDigits(val value: String) : DraftEvent
    data class Category(val category: InventoryCategory) : DraftEvent
    /**
     * Items and memo text is not bounded in these events; DraftText defines the 5000-character
     * items limit and MAX_MEMO.
     */
    data class Items(val value: String) : DraftEvent
    data class Memo(val value: String) : DraftEvent

    /** 항목을 확인 완료로 표시한다. */
    data class MarkChecked(val field: InventoryField) : DraftEvent

    /** 현재 이미지 위에서 그은 박스로 항목 하나의 영역을 잡았다. */
    data class Region(val field: InventoryField, val rect: NormRect) : DraftEvent

    /** 모두 확정 요청. */
    data object ConfirmAll : DraftEvent
}
