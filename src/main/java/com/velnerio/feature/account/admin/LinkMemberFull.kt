/*
 * Fuller member record where id has no default and must be present to decode, while a missing
 * version becomes 1.
 */
package com.velnerio.feature.account.admin

import kotlinx.serialization.Serializable

@Serializable
data class LinkMemberFull(
    val id        : String,
    val name      : String = "",
    val phone     : String? = null,
    val mainPro   : ProName? = null,
    val version   : Long = 1L,
)
