/*
 * Serializable member record in which every field has a default, so decoding succeeds when fields
 * are absent; lesson nests MyLessonRules.
 */
package com.velnerio.feature.me

import kotlinx.serialization.Serializable

@Serializable
data class MyMember(
    val id: String = "",
    val name: String = "",
    val phone: String? = null,
    val level: String? = null,
    val mainPro: ProRef? = null,
    val lesson: MyLessonRules? = null,
)
