/*
 * Serializable progress record for one member id, holding nested lists and optional text fields.
 */
package com.velnerio.feature.care

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so absent keys still decode.
 */
@Serializable data class Progress(
    val memberId: String = "",
    val level: String? = null,
    val skills: List<SkillEntry> = emptyList(),
    val notes: List<ProNote> = emptyList(),
    val measurements: List<Measurement> = emptyList(),
    val next: String? = null
)
