package com.velnerio.feature.inventory.ui.detail

import com.velnerio.core.ai.AiError
import com.velnerio.core.ai.AiProvider
import com.velnerio.feature.inventory.ai.AnalysisStep
import com.velnerio.feature.inventory.model.InventoryField
import com.velnerio.feature.inventory.model.InventoryRecord
import com.velnerio.feature.inventory.model.RecordDraft

/**
 * Estado de UI do detalhe. [draft] guarda a edição local do registro.
 */
data class DetailUiState(
    val loading: Boolean = true,
    val notFound: Boolean = false,
    val record: InventoryRecord? = null,
    val draft: RecordDraft = RecordDraft(),
    val dirty: Boolean = false,
    val showValidation: Boolean = false,
    val saving: Boolean = false,
    val analyzing: Boolean = false,
    val step: AnalysisStep? = null,
    /** Provedor que está analisando agora. null quando não analisa. */
    val analyzingProvider: AiProvider? = null,
    /** Momento (ms) em que a análise começou; 0 quando não analisa. */
    val analysisStartedAt: Long = 0L,
    val pending: PendingAnalysis? = null,
    val aiError: AiError? = null,
    /** Provedor usado na última análise. */
    val lastProvider: AiProvider? = null,
    val confirmMissing: List<InventoryField>? = null,
    val message: String? = null,
    val deleted: Boolean = false,
    val savedCount: Int = 0,
)
