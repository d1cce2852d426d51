package com.velnerio.feature.inventory.ui.detail

import com.velnerio.feature.inventory.model.RecordDraft

/** A pending AI analysis together with its draft. */
data class PendingAnalysis(
    val aiDraft: RecordDraft,
    val provider: String,
    val model: String,
    val rawJson: String,
    val notes: String?,
    val elapsedMillis: Long,
)
