/*
 * Serialized form with defaults on every field, so absent keys decode as empty lists, a null
 * record, or a seq of 0.
 */
package com.velnerio.feature.inventory.server

import kotlinx.serialization.Serializable

@Serializable
data class RecordWriteResponse(
    val records: List<WireRecord> = emptyList(),
    val record: WireRecord? = null,
    val stock: List<WireStock> = emptyList(),
    val seq: Long = 0L,
)
