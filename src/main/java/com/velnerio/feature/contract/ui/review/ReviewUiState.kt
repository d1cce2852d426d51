package com.velnerio.feature.contract.ui.review

import com.velnerio.core.ai.AiError
import com.velnerio.core.ai.AiProvider
import com.velnerio.core.common.NormRect
import com.velnerio.core.scan.ScanProcessingPhase
import com.velnerio.feature.contract.data.ContractField
import com.velnerio.feature.contract.domain.ContractDraft
import com.velnerio.feature.contract.domain.MemberPrefill
import com.velnerio.feature.contract.domain.MemberPrefills

/**
 * State of the review screen for one scanned page: progress, the editable draft beside the AI's
 * reading, notices and the save or discard outcome.
 */
data class ReviewUiState(
    /** The scanned page. */
    val imagePath: String,
    val imageAvailable: Boolean = true,

    val phase: ReviewPhase = ReviewPhase.Preparing,
    /** The cleaned page, if there is one. */
    val cleanPath: String? = null,

    // ---- progress ------------------------------------------------------
    val processing: ScanProcessingPhase = ScanProcessingPhase.Enhancing,
    val step: Int = 0,
    /** The provider currently being asked. */
    val analysisProvider: AiProvider? = null,
    val analysisStartedAt: Long = 0L,

    // ---- the form ------------------------------------------------------
    /** What the user edits. */
    val draft: ContractDraft = ContractDraft(),
    /** What the AI read. Null until an answer lands. */
    val aiDraft: ContractDraft? = null,
    /** The fields marked "check manually". */
    val needsCheck: Set<ContractField> = emptySet(),
    /** Per-field hints from the AI. */
    val hints: Map<ContractField, String> = emptyMap(),
    /** Where each value lives on the page. */
    val regions: Map<ContractField, NormRect> = emptyMap(),
    /** Fields the user has taken over. */
    val touched: Set<ContractField> = emptySet(),
    /** Which provider produced the last result. */
    val aiProvider: AiProvider? = null,
    val aiModel: String? = null,
    val rawAiJson: String? = null,
    /** True when the document reads as a contract. */
    val looksLikeContract: Boolean = true,

    // ---- notices -------------------------------------------------------
    val notice: ReviewNotice? = null,
    /** Why the AI step failed. */
    val aiError: AiError? = null,

    // ---- outcome -------------------------------------------------------
    val saving: Boolean = false,
    val savedId: Long? = null,
    val savedName: String? = null,
    val discarded: Boolean = false,
    /** A one-off line to show. */
    val message: String? = null,

    // ---- member mode ---------------------------------------------------
    /** The member's template offer, or null when there is none. */
    val memberPrefill: MemberPrefill? = null,
) {
    /**
     * True only once aiDraft is set, so a failed AI step with aiError set leaves this false.
     */
    val analyzed: Boolean get() = aiDraft != null

    /** The user has put something in the form: at least one field they took
     *  over, or manual values entered before any AI result. */
    val hasUserInput: Boolean
        get() = touched.isNotEmpty() || (aiDraft == null && hasManualValues)

    /** With a prefill, values differ from its start draft; otherwise the draft is not blank. */
    private val hasManualValues: Boolean
        get() = memberPrefill?.let { !draft.sameValuesAs(MemberPrefills.startDraft(it)) } ?: !draft.isBlank()

    /**
     * Same rule as hasUserInput: once an AI answer has landed, only fields in touched count, so
     * values the AI filled in are never treated as edits to lose. Before that, a draft still equal
     * to the member's prefill start draft also counts as no edits.
     */
    val wouldLoseEdits: Boolean get() = hasUserInput
}
