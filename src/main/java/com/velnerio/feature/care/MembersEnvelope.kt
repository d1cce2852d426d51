package com.velnerio.feature.care

import kotlinx.serialization.Serializable

/** Envelope of a members list: `{ items, next }`. */
@Serializable
data class MembersEnvelope(
    val items: List<Member> = emptyList(),
    val next: String? = null,
)
