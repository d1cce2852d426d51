package com.velnerio.feature.contract.server

import kotlinx.serialization.Serializable

/** Страница контрактов с сервера — { "items": [...], "next": ... }. */
@Serializable
data class ContractPage(
    val items: List<WireContract> = emptyList(),
    val next: String? = null,
)
