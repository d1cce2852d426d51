/*
 * Serializable item keyed by id; absent label and archived fields take their defaults.
 */
package com.velnerio.feature.care

import kotlinx.serialization.Serializable

@Serializable
data class SkillItem(val id: String, val label: String = "", val archived: Boolean = false)
