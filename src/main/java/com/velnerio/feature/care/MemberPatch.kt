/*
 * Serializable member update: a required version plus optional fields that default to null.
 */
package com.velnerio.feature.care

import kotlinx.serialization.Serializable

@Serializable
data class MemberPatch(
    val version: Long,
    val name: String? = null,
    val phone: String? = null,
    val notes: String? = null,
    val level: String? = null,
)
