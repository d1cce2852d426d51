package com.velnerio.feature.account.admin

import kotlinx.serialization.Serializable

/** 휴지통 항목 목록 — `{items:[…]}`. */
@Serializable
data class TrashContractEnvelope(
    val items: List<TrashContract> = emptyList(),
)
