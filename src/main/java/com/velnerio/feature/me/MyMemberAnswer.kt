/*
 * Serializable answer pairing an optional MyMember with a review-pending flag; defaults let absent
 * fields decode.
 */
package com.velnerio.feature.me

import kotlinx.serialization.Serializable

@Serializable
data class MyMemberAnswer(
    val member: MyMember? = null,
    val reviewPending: Boolean = false
)
