/*
 * Serializable per-item status record; absent fields decode as status "none" (equal to
 * SkillStatus.NONE) and time 0.
 */
package com.velnerio.feature.care

import kotlinx.serialization.Serializable

@Serializable
data class SkillEntry(val itemId: String, val status: String = "none", val updatedAt: Long = 0)
