/*
 * Serializable counterpart of GripTable with the same fields, but holding GripRowData rows instead
 * of Grip.
 */
package com.velnerio.feature.grip.domain

import kotlinx.serialization.Serializable

/**
 * Each field defaults to empty, so GripTableData() is an empty table.
 */
@Serializable
data class GripTableData(
    val brands: List<String> = emptyList(),
    val brandAliases: Map<String, List<String>> = emptyMap(),
    val grips: List<GripRowData> = emptyList(),
)
