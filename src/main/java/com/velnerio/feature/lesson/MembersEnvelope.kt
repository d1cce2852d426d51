/*
 * Serializable list of MemberOption items plus an optional next string; missing keys decode to an
 * empty list and null.
 */
package com.velnerio.feature.lesson

import kotlinx.serialization.Serializable

@Serializable
data class MembersEnvelope(
    val items: List<MemberOption> = emptyList(),
    val next: String? = null
)
