/*
 * Wraps the decoded list of reviews; a missing items field decodes as an empty list.
 */
package com.velnerio.feature.account.admin

import kotlinx.serialization.Serializable

@Serializable
data class LinkReviewsEnvelope(
    val items: List<LinkReview> = emptyList(),
)
