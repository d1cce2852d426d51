package com.velnerio.feature.migration

import com.velnerio.core.server.PhoneSummary
import kotlinx.serialization.Serializable

/** State of an import, with the phone and server summaries and their diffs. */
@Serializable
data class ImportState(
    val import: ImportInfo,
    val phone: PhoneSummary? = null,
    val server: PhoneSummary? = null,
    val diffs: List<ImportDiff> = emptyList(),
    val rebuildDiffs: List<ImportDiff> = emptyList(),
    val serverOnly: ServerOnly = ServerOnly(),
)
