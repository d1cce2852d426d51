/*
 * Holds one grip entry as a serializable record, with a traits map from string keys to
 * GripTraitData.
 */
package com.velnerio.feature.grip.domain

import kotlinx.serialization.Serializable

/**
 * Decoding fails when id, brand, price or explanation is absent; every other key may be omitted
 * and takes its default, such as thickness "UNSPECIFIED".
 */
@Serializable
data class GripRowData(
    val id: String,
    val brand: String,
    val model: String? = null,
    val price: Long,
    val recommendFor: String? = null,
    val explanation: String,
    val sourceNote: String? = null,
    val isPutterGrip: Boolean = false,
    val thickness: String = "UNSPECIFIED",
    val thicknessPhrase: String? = null,
    val traits: Map<String, GripTraitData> = emptyMap(),
    val aliases: List<String> = emptyList()
)
