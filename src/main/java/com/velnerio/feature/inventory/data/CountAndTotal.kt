package com.velnerio.feature.inventory.data

/** 집계 쿼리 결과(건수와 금액 합계). */
data class CountAndTotal(
    val recordCount: Int,
    val amountSum: Long,
)
