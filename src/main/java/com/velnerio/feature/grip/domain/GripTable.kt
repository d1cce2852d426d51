/*
 * In-memory grip table: a brand list, alias lists keyed by string, and Grip entries.
 */
package com.velnerio.feature.grip.domain

data class GripTable(
    val brands: List<String>,
    val brandAliases: Map<String, List<String>>,
    val grips: List<Grip>,
)
