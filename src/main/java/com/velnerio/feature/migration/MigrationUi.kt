package com.velnerio.feature.migration

import com.velnerio.core.server.MigrationStep
import com.velnerio.core.server.PhoneSummary

/**
 * The screen content states.
 */
sealed interface MigrationUi {
  /** First start, showing the phone summary. */
  data class Intro(
    val summary: PhoneSummary,
    val serverHasData: Boolean,
    val resumable: Boolean,
    val serverWarning: ServerHasData? = null,
    val warningImportId: String? = null,
    val starting: Boolean = false,
  ) : MigrationUi

  /** Upload progress for the current step. */
  data class Uploading(
    val step: MigrationStep,
    val done: Int,
    val total: Int,
  ) : MigrationUi {
    /**
     * A step with no items (total zero or negative) reports 1f, meaning complete, instead of
     * dividing by zero. Otherwise this is done over total, so 3 of 4 gives 0.75. The result is not
     * clamped, so done above total gives more than 1.
     */
    val fraction: Float get() = if (total <= 0) 1f else done.toFloat() / total
  }

  /** Reading the data. */
  data object Reading : MigrationUi

  /** Comparison result for an import. */
  data class Compare(
    val importId: String,
    val rows: List<CompareRow>,
    val stockDiffs: List<StockDiffRow>,
    val extraRows: List<CompareRow> = emptyList(),
    val notes: List<String> = emptyList(),
    val serverOnly: List<ServerOnlyLine> = emptyList(),
    val serverOnlyCount: Int = 0,
    val rebuildDiffCount: Int,
    val allSame: Boolean,
    val busy: Boolean = false,
    val canRedo: Boolean = true,
  ) : MigrationUi

  /** Done. */
  data object Done : MigrationUi

  /** Failed with an error message. */
  data class Failed(
    val message: String,
    val offline: Boolean,
    val canResume: Boolean,
  ) : MigrationUi
}
