/*
 * Immutable state for the reviews list; it starts loading with no failure, no items and no busy
 * id.
 */
package com.velnerio.feature.account.admin

import com.velnerio.core.ui.components.FlexFailure

data class LinkReviewsState(
    val loading: Boolean = true,
    val failure: FlexFailure? = null,
    val items: List<LinkReview> = emptyList(),
    val busyId: String? = null,
)
