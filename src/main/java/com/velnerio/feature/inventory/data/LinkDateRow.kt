package com.velnerio.feature.inventory.data

import java.time.LocalDate

/** 행 id 와 그 날짜, 생성 시각입니다. */
data class LinkDateRow(
    val rowId: Long,
    val date: LocalDate?,
    val createdAt: Long,
)
