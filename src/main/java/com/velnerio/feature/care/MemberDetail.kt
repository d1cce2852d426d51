/*
 * Serializable member detail. A missing contracts list stays null, while missing upcoming bookings
 * default to an empty list.
 */
package com.velnerio.feature.care

import kotlinx.serialization.Serializable

@Serializable
data class MemberDetail(
    val member: Member,
    val contracts: List<ContractBrief>? = null,
    val upcoming: List<BookingBrief> = emptyList(),
)
