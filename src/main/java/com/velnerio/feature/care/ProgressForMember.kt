/*
 * Serializable snapshot of a member's progress; every field has a default, so missing keys still
 * decode.
 */
package com.velnerio.feature.care

import kotlinx.serialization.Serializable

@Serializable
data class ProgressForMember(
    val level: String? = null,
    val skills: List<SkillEntry> = emptyList(),
    val notes: List<NoteForMember> = emptyList(),
    val measurements: List<Measurement> = emptyList(),
    val next: String? = null,
)
