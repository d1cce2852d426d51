/*
 * Serializable import record: fields missing from input decode as uploading status, startedAt 0,
 * and null finalizedAt and confirmedAt.
 */
package com.velnerio.feature.migration

import kotlinx.serialization.Serializable

@Serializable
data class ImportInfo(
    val id: String,
    val status: String = STATUS_UPLOADING,
    val startedAt: Long = 0,
    val finalizedAt: Long? = null,
    val confirmedAt: Long? = null,
) {
    /**
     * Named status strings; status is a plain String, and nothing here limits it to these values.
     */
    companion object {
        const val STATUS_UPLOADING = "uploading"
        const val STATUS_FINALIZED = "finalized"
        const val STATUS_CONFIRMED = "confirmed"
        const val STATUS_RESET = "reset"
    }
}
