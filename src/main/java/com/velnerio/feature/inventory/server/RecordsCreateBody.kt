/*
 * Serialized wrapper for a list of records; the records key has no default, so decoding requires
 * it.
 */
package com.velnerio.feature.inventory.server

import kotlinx.serialization.Serializable

@Serializable
data class RecordsCreateBody(val records: List<WireRecordCreate>)
