package com.velnerio.feature.contract.domain

import com.velnerio.core.common.NormRect
import com.velnerio.feature.contract.data.ContractField
import kotlinx.serialization.Serializable

/**
 * Один документ в очереди пакетной обработки.
 */
@Serializable
data class BatchItem(
    val id: Int,
    val imagePath: String,
    val label: String,
    val status: BatchStatus = BatchStatus.Queued,
    val stage: BatchStage = BatchStage.Enhancing,
    /** Рабочие значения. */
    val draft: ContractDraft = ContractDraft(),
    /**
     * Снимок того, что предложил ИИ.
     * Сравнивается с [draft], чтобы вывести фактические правки пользователя.
     * null — анализ ещё не прошёл.
     */
    val aiDraft: ContractDraft? = null,
    /** Поля, которые нужно проверить. */
    val needsCheck: Set<ContractField> = emptySet(),
    /** Пояснения «почему проверить» (может быть пусто). */
    val hints: Map<ContractField, String> = emptyMap(),
    /** Регионы полей на документе (нормализованные). */
    val regions: Map<ContractField, NormRect> = emptyMap(),
    /** Поля, которые пользователь правил руками. */
    val touched: Set<ContractField> = emptySet(),
    val aiProvider: String? = null,
    val aiModel: String? = null,
    val rawAiJson: String? = null,
    /** Похоже ли это на сам документ, а не на другой его лист. */
    val looksLikeContract: Boolean = true,
    /** Причина сбоя, если есть. */
    val failure: BatchFailure? = null,
    /** id сохранённой записи; null — ещё не сохранено. */
    val savedId: Long? = null,
) {
    /**
     * A non-null aiDraft is the only sign that analysis has run, so edited stays false and
     * wouldLoseEdits checks hasValues until the snapshot is set.
     */
    val analyzed: Boolean get() = aiDraft != null

    /**
     * Есть ли отличия рабочих значений от снимка ИИ
     * (см. [ContractDraft.sameValuesAs]). Без снимка — false.
     */
    val edited: Boolean
        get() = aiDraft?.let { !draft.sameValuesAs(it) } ?: false

    /** Галочки для показа с учётом того, сохранена ли уже запись. */
    val shownChecks: Set<ContractField> get() = shownChecks(needsCheck, savedId != null)

    /**
     * True only for Done, Failed or Skipped. Any other status gives false.
     */
    val finished: Boolean
        get() = status == BatchStatus.Done || status == BatchStatus.Failed || status == BatchStatus.Skipped

    /**
     * Defined through draft.isBlank(). willSave uses it so a failed item with filled values is
     * still saved. wouldLoseEdits uses it to protect values typed in before analysis.
     */
    val hasValues: Boolean get() = !draft.isBlank()

    /** Будет ли запись сохранена: готовые, а также сбойные с заполненными значениями. */
    val willSave: Boolean
        get() = status == BatchStatus.Done || (status == BatchStatus.Failed && hasValues)

    /**
     * Есть ли правки, которые можно потерять: поля правились руками
     * либо значения внесены до анализа.
     */
    val wouldLoseEdits: Boolean
        get() = touched.isNotEmpty() || (!analyzed && hasValues)
}
