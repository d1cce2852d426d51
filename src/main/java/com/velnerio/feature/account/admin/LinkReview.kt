/*
 * Serializable record for one link review; only id is required, and missing fields decode to their
 * defaults.
 */
package com.velnerio.feature.account.admin

import kotlinx.serialization.Serializable

@Serializable
data class LinkReview(
    val id: String,
    val match: String = "phone",
    val user: LinkUser = LinkUser(),
    val member: LinkMember = LinkMember(),
    val createdAt: Long = 0L,
)
