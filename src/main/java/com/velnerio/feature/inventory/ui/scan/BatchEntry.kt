package com.velnerio.feature.inventory.ui.scan

import com.velnerio.feature.inventory.model.RecordDraft
import kotlinx.serialization.Serializable

/**
 * An entry in a scan batch, holding its current [draft] and an optional [aiDraft].
 */
@Serializable
data class BatchEntry(
    val key: Long,
    val imageId: Int,
    val draft: RecordDraft,
    val aiDraft: RecordDraft? = null,
    val edited: Boolean = false,
)
