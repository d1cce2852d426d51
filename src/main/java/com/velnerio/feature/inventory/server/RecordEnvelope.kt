/*
 * Wraps a WireRecord under a "record" key for serialization.
 */
package com.velnerio.feature.inventory.server

import kotlinx.serialization.Serializable

@Serializable internal data class RecordEnvelope(val record: WireRecord)
