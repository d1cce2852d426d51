/*
 * Decodable member summary in which every field has a default, so absent keys give empty strings,
 * nulls or a zero contract count.
 */
package com.velnerio.feature.account.admin

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class LinkMember(
    val id: String = "",
    val name: String = "",
    val phone: String? = null,
    @SerialName("mainPro")val mainPro: ProName? = null,
    @SerialName("contractCount") val contractCount: Int = 0,
)
