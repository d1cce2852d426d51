/*
 * Serializable access log record; each field has a default, so absent keys decode as zero, empty
 * text or null.
 */
package com.velnerio.feature.account.admin

import kotlinx.serialization.Serializable

@Serializable
data class AccessLogItem(
    val id: Long = 0,
    val actorName: String = "",
    val action: String = "",
    val targetType: String? = null,
    val memberName: String? = null,
    val count: Int? = null,
    val createdAt: Long = 0,
)
