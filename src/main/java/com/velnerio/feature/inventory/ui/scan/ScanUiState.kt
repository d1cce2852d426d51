package com.velnerio.feature.inventory.ui.scan

import com.velnerio.core.ai.AiError
import com.velnerio.core.ai.AiProvider
import com.velnerio.core.scan.ScanSource
import com.velnerio.core.ui.components.ReviewMode
import com.velnerio.feature.inventory.ai.AnalysisStep

/**
 * Immutable state of the scan screen. An explicitly opened card takes precedence over the
 * single-entry default in editingKey, and a non-null savedIds keeps edits locked.
 */
data class ScanUiState(
    val phase: ScanPhase = ScanPhase.PREPARING,
    /** The current scan selection, or null. */
    val batch: ScanBatch? = null,
    val processing: ProcessingUi? = null,
    val importProgress: ImportProgress? = null,
    val skipTips: Boolean = false,
    val autoLaunched: Boolean = false,
    /** The document scanner has been launched. */
    val scannerLaunched: Boolean = false,
    /** The picker source requested for launch; null when none is pending. */
    val pickRequest: ScanSource? = null,
    /** The ongoing AI run's pipeline step. */
    val step: AnalysisStep? = null,
    /** The provider of the ongoing AI run. Null when no run is active. */
    val analyzingProvider: AiProvider? = null,
    /** Start time of the ongoing AI run (millis). 0 when no run is active. */
    val analysisStartedAt: Long = 0L,
    /** Carousel key of the opened card. */
    val openEntryKey: Long? = null,
    /** Error of the last (single) run. */
    val aiError: AiError? = null,
    /** Provider of the last single run. */
    val lastProvider: AiProvider? = null,
    val aiSkipped: Boolean = false,
    /** Validation was attempted; shows missing-field markers/errors on the form. */
    val showValidation: Boolean = false,
    /** Missing optional fields at save time — shows the confirm dialog when non-null. */
    val confirmMissingCount: Int? = null,
    val saving: Boolean = false,
    /** Outcome line of the last save/import. */
    val message: String? = null,
    /** Ids of a successful multi-save. Null = nothing saved yet. */
    val savedIds: List<Long>? = null,
    val closed: Boolean = false,
    /** User setting: how to present review-bearing sheets. */
    val reviewMode: ReviewMode = ReviewMode.Default,
) {
    /** Edits and save locked while saving or after a save produced ids. */
    val saveLocked: Boolean get() = saving || savedIds != null

    /** The batch holds images and the phase is one in which the scan is not yet saved. */
    val hasUnsavedScan: Boolean
        get() = batch?.images?.isNotEmpty() == true && phase in setOf(
            ScanPhase.PROCESSING,
            ScanPhase.ANALYZING,
            ScanPhase.REVIEW,
            ScanPhase.CHOOSER,
            ScanPhase.INTRO,
            ScanPhase.SCANNER,
            ScanPhase.PICKING,
            ScanPhase.IMPORTING,
        )

    /**
     * The key of the only savable entry in a finished batch without failures; null for
     * a running batch, a batch with failures, or anything but exactly one savable entry.
     */
    val singleEntryKey: Long?
        get() {
            // With no batch there is nothing to edit, so the key is null.
            val batch = batch ?: return null
            // A batch that is still running or has any failure never yields a key, even when
            // exactly one entry is already savable, so the editor waits until the batch finishes
            // without failures.
            if (batch.failed.isNotEmpty() || batch.running) return null
            // singleOrNull gives null both for no savable entry and for two or more, so a
            // multi-entry batch never opens one entry by default.
            return batch.savable.singleOrNull()?.key
        }

    /** Carousel key of the card in the editor — the opened one, otherwise the single run. */
    val editingKey: Long? get() = openEntryKey ?: singleEntryKey
}
