/*
 * Serializable trait entry with a level and a phrase, keyed by trait name.
 */
package com.velnerio.feature.grip.domain

import kotlinx.serialization.Serializable

@Serializable
data class GripTraitData(val level: Int, val phrase: String)
