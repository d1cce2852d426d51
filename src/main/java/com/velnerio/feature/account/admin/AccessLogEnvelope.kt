/*
 * Serializable batch of access log items; missing fields decode to an empty list and null.
 */
package com.velnerio.feature.account.admin

import kotlinx.serialization.Serializable

@Serializable
data class AccessLogEnvelope(
    val items: List<AccessLogItem> = emptyList(),
    val next: String? = null,
)
