/*
 * Plain, non-serializable pairing of skill entries with a nullable level that has no default, so
 * every caller must pass it.
 */
package com.velnerio.feature.care

data class SkillsResult(
    val skills: List<SkillEntry>,
    val level: String?,
)
