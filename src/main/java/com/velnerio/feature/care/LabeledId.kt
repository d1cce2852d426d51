/*
 * Serializable id and label pair; when the label is absent from decoded input, it defaults to an
 * empty string.
 */
package com.velnerio.feature.care

import kotlinx.serialization.Serializable

@Serializable data class LabeledId(val id: String, val label: String = "")
