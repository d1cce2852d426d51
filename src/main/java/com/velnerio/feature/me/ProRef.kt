/*
 * Serializable id-and-name pair; defaults let either field be absent from decoded input.
 */
package com.velnerio.feature.me

import kotlinx.serialization.Serializable

@Serializable
data class ProRef(
    val id: String = "",
    val name: String = ""
)
