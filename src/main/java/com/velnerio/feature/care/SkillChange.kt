/*
 * Serializable record pairing an item id with a status string that nothing restricts.
 */
package com.velnerio.feature.care

import kotlinx.serialization.Serializable

@Serializable data class SkillChange(val itemId: String, val status: String)
