/*
 * Holds one member record that kotlinx.serialization can encode and decode.
 */
package com.velnerio.feature.care

import kotlinx.serialization.Serializable

/**
 * Only id lacks a default, so decoding input without id fails, while any other missing field takes
 * its default.
 */
@Serializable
data class Member(
    val id: String,
    val name: String = "",
    val phone: String? = null,
    val linked: Boolean = false,
    val mainPro: ProRef? = null,
    val level: String? = null,
    val notes: String = "",
    val source: String = "",
    val contractCount: Int = 0,
    val lastLessonDate: String? = null,
    val nextBookingAt: Long? = null,
    val createdAt: Long = 0L,
    val updatedAt: Long = 0L,
    val version: Long = 1L,
)
