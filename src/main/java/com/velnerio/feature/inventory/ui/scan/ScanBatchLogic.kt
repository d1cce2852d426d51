package com.velnerio.feature.inventory.ui.scan

import com.velnerio.feature.inventory.ai.InventoryExtraction
import com.velnerio.feature.inventory.model.DraftEvent
import com.velnerio.feature.inventory.model.InventoryCategory
import com.velnerio.feature.inventory.model.InventoryField
import com.velnerio.feature.inventory.model.InventoryRecord
import com.velnerio.feature.inventory.model.ItemsText
import com.velnerio.feature.inventory.model.RecordDraft
import com.velnerio.feature.inventory.model.reduce
import com.velnerio.feature.inventory.model.validate
import com.velnerio.feature.inventory.model.values

/**
 * 스캔 배치의 순수 상태 전이 규칙.
 */
object ScanBatchLogic {

    /** 동시 분석 상한. */
    const val PARALLEL = 2

    /**
     * 이미지들을 배치 끝에 붙인다. id는 현재 이미지 id 중 최댓값 다음부터 발급한다
     * (이미지가 없으면 1부터).
     */
    fun addImages(batch: ScanBatch, images: List<Pair<String, String>>): ScanBatch {
        // New ids start after the current maximum. Ids 1, 2 and 5 give new ids 6, 7 and so on. An
        // id freed from the end of the list can be issued again.
        val nextId = (batch.images.maxOfOrNull { it.id } ?: 0) + 1
        val added = images.mapIndexed { i, (path, originalName) ->
            BatchImage(id = nextId + i, imagePath = path, label = originalName)
        }
        return batch.copy(images = batch.images + added)
    }

    /** 지금 동시에 시작해도 되는 이미지 id 목록. 상한을 넘기지 않게 앞에서부터 채운다. */
    fun nextToStart(batch: ScanBatch, parallel: Int = PARALLEL): List<Int> {
        val running = batch.images.count { it.status == ImageStatus.ANALYZING }
        // open can be zero or negative when more images are analyzing than the limit. In that case
        // nothing starts.
        val open = parallel - running
        if (open <= 0) return emptyList()
        return batch.images
            .filter { it.status == ImageStatus.WAITING }
            .take(open)
            .map { it.id }
    }

    /**
     * Clearing errorMessage drops any earlier failure text while the image is analyzing.
     */
    fun markAnalyzing(batch: ScanBatch, imageId: Int): ScanBatch =
        batch.updateImage(imageId) { it.copy(status = ImageStatus.ANALYZING, errorMessage = null) }

    /**
     * 이미지를 주어진 카테고리의 수동 입력으로 돌린다. 이미 초안이 있으면 초안은 건드리지 않고,
     * 없으면 빈 초안 하나를 만든다.
     */
    fun applyManual(
        batch: ScanBatch,
        imageId: Int,
        category: InventoryCategory =
            InventoryCategory.DEFAULT,
    ): ScanBatch {
        // An unknown image id leaves the batch unchanged.
        val image = batch.image(imageId) ?: return batch
        val marked = batch.updateImage(imageId) {
            it.copy(status = ImageStatus.DONE, errorMessage = null, manual = true)
        }
        // Existing drafts, including their aiDraft, are kept as they are. Only the image is marked
        // manual.
        if (marked.entriesOf(image.id).isNotEmpty()) return marked
        return marked.replaceEntries(imageId, listOf(RecordDraft(category = category) to null))
    }

    /** 한 장 다시 읽기 — 상태 전이만 한다. */
    fun retry(batch: ScanBatch, imageId: Int): ScanBatch =
        batch.updateImage(imageId) { it.copy(status = ImageStatus.WAITING, errorMessage = null) }

    /** 이미지를 건너뛰고 그 이미지의 초안을 모두 뺀다. */
    fun skip(batch: ScanBatch, imageId: Int): ScanBatch =
        batch.updateImage(imageId) { it.copy(status = ImageStatus.SKIPPED) }
            .copy(entries = batch.entries.filter { it.imageId != imageId })

    /**
     * 대기 중이거나 분석 중인 이미지들을 멈춘다 — 이전 초안이 있으면 남겨 두고,
     * 없으면 실패로 둔다.
     */
    fun stopped(batch: ScanBatch): ScanBatch =
        batch.copy(images = batch.images.map { image ->
            when (image.status) {
                // An image that already has drafts becomes DONE instead of FAILED, so its earlier
                // results stay usable.
                ImageStatus.WAITING, ImageStatus.ANALYZING ->
                    image.stopOrKeep(batch, STOPPED)
                else -> image
            }
        })

    /**
     * 중단된 분석을 정리한다. 대기 중·분석 중인 이미지는 멈추고, 초안이 남아 있는 실패 이미지는
     * 이전 결과를 남긴 완료 상태로 돌린다.
     */
    fun interrupted(batch: ScanBatch): ScanBatch =
        batch.copy(images = batch.images.map { image ->
            when (image.status) {
                ImageStatus.WAITING, ImageStatus.ANALYZING ->
                    image.stopOrKeep(batch, INTERRUPTED)
                // These images have drafts, so stopOrKeep always turns them into DONE with
                // REANALYZE_KEPT.
                ImageStatus.FAILED ->
                    if (batch.entriesOf(image.id).isNotEmpty())
                        image.stopOrKeep(
                            batch,
                            image.errorMessage ?: INTERRUPTED,
                        )
                    else image
                else -> image
            }
        })

    /** 분석 멈춤/중단 문구. */
    const val STOPPED = "분석을 멈췄어요. 다시 분석하거나 직접 입력해 주세요."
    const val INTERRUPTED = "분석이 중단됐어요. 다시 분석하거나 직접 입력해 주세요."
    const val REANALYZE_KEPT = "다시 읽지 못했어요 · 이전 결과를 남겨 뒀어요"
    private const val MEMO_SEPARATOR = " · "

    fun applySuccess(
        batch: ScanBatch,
        imageId: Int,
        extraction: InventoryExtraction,
        provider: String,
        model: String,
        rawJson: String,
        elapsedMillis: Long,
    ): ScanBatch {
        val drafts = extraction.drafts()
        // The fixed notice comes first, and any AI notes are appended after a space.
        val notes = if (drafts.isEmpty()) {
            listOfNotNull("AI가 이 사진에서 입고 기록을 찾지 못했어요. 직접 입력하거나 건너뛰어 주세요.", extraction.notes)
                .joinToString(" ")
        } else extraction.notes
        // 찾은 기록이 없으면 모든 항목에 검수 표시를 한 빈 초안 하나를 둔다.
        val resolved = drafts.ifEmpty { listOf(RecordDraft(needsReview = InventoryField.entries.toSet())) }
        val updated = batch.updateImage(imageId) {
            it.copy(
                status = ImageStatus.DONE,
                errorMessage = null,
                aiProvider = provider,
                aiModel = model,
                rawAiJson = rawJson,
                notes = notes,
                documentType = extraction.documentType,
                elapsedMillis = elapsedMillis,
                manual = false,
            )
        }
        // Only real AI drafts are kept as aiDraft. The placeholder gets null, so isChanged
        // compares it against an empty RecordDraft.
        return updated.replaceEntries(imageId, resolved.map { draft ->
            draft to (if (drafts.isNotEmpty()) draft else null)
        })
    }

    /**
     * A failure on an image that already has drafts leaves it DONE with its drafts. Only an image
     * without drafts becomes FAILED.
     */
    fun applyFailure(batch: ScanBatch, imageId: Int, message: String): ScanBatch =
        batch.updateImage(imageId) { it.stopOrKeep(batch, message) }

    fun editEntry(batch: ScanBatch, key: Long, event: DraftEvent): ScanBatch =
        batch.copy(entries = batch.entries.map {
            if (it.key == key) it.copy(draft = it.draft.reduce(event))
            else it
        })

    fun removeEntry(batch: ScanBatch, key: Long): ScanBatch =
        batch.copy(entries = batch.entries.filterNot { it.key == key })

    /**
     * 초안의 일부 항목(쉼표로 나뉜 품목)을 다른 카테고리로 옮긴다. 항목은 초안 안에서의 위치(index)로
     * 받는다.
     *
     * 같은 이미지에 같은 날짜·대상 카테고리의 초안이 있으면 거기에 합치고, 없으면 원본 바로 뒤에
     * 새 초안을 만든다. 원본 항목이 전부 옮겨가면 원본 초안은 지운다.
     */
    fun moveItems(
        batch: ScanBatch,
        key: Long,
        pieceIndexes: Set<Int>,
        target: InventoryCategory,
    ): ScanBatch {
        val source = batch.entry(key) ?: return batch
        // Moving to the same category is a no-op.
        if (source.draft.category == target) return batch
        val sourceItems = ItemsText.split(source.draft.itemsText)
        val moved = sourceItems.filterIndexed { index, _ -> index in pieceIndexes }
        // 항목이 있는데 선택된 것이 하나도 없으면 아무 일도 하지 않는다.
        if (moved.isEmpty() && sourceItems.isNotEmpty()) return batch

        val remaining = sourceItems.filterIndexed { index, _ -> index !in pieceIndexes }
        // The first match in list order wins. The source itself is excluded.
        val targetEntry = batch.entries.firstOrNull {
            it.key != key && it.imageId == source.imageId &&
                it.draft.category == target && it.draft.dateDigits == source.draft.dateDigits
        }

        val movedLabel = moved.joinToString(", ")
        val withoutMovedOnly = remaining.isEmpty()

        val changed = when {
            // 원본에 남는 라인이 아예 없는 경우 — 분리가 아니라 카테고리 재지정이다.
            withoutMovedOnly && targetEntry == null -> return batch.copy(entries = batch.entries.map {
                if (it.key == key) it.copy(draft = it.draft.copy(category = target), edited = true) else it
            })
            targetEntry == null -> {
                // 옮긴 품목으로 새 초안을 만든다 — 수량은 비우고 검수 표시를 붙인다.
                val movedDraft = source.draft.copy(
                    category = target,
                    itemsText = movedLabel,
                    amountDigits = "",
                    needsReview = source.draft.needsReview - InventoryField.ITEMS + InventoryField.AMOUNT,
                )
                val created = BatchEntry(key = batch.nextKey, imageId = source.imageId, draft = movedDraft, aiDraft = null, edited = true)
                val sourceIndex = batch.entries.indexOfFirst { it.key == key }
                // Inserting right after the source keeps the new entry inside the same image
                // group.
                val entries = batch.entries.toMutableList().apply { add(sourceIndex + 1, created) }
                batch.copy(entries = entries, nextKey = batch.nextKey + 1)
            }
            else -> {
                // 대상 초안에 품목 이름을 잇고 메모를 합친다.
                val targetDraft = targetEntry.draft
                val labelSet = listOf(targetDraft.itemsText.trim(), movedLabel)
                    .filter { it.isNotEmpty() }.joinToString(", ")
                val combinedMemo = run {
                    val sourceMemo = source.draft.memo.trim()
                    val targetMemo = targetDraft.memo.trim()
                    when {
                        // If the target memo already contains the source memo, the target memo
                        // stays untrimmed, which avoids repeating text.
                        sourceMemo.isEmpty() || targetMemo.contains(sourceMemo) -> targetDraft.memo
                        targetMemo.isEmpty() -> sourceMemo
                        else -> targetMemo + MEMO_SEPARATOR + sourceMemo
                    }
                }
                val sourceAmount = source.draft.amountDigits.toLongOrNull()
                val targetAmount = targetDraft.amountDigits.toLongOrNull()
                // 원본이 통째로 옮겨갈 때만 수량을 더한다. 일부만 옮기면 대상 수량을 두고 검수 표시한다.
                val combinedAmount: String
                val amountUnknown: Boolean
                when {
                    // After a partial move, the source amount no longer matches its items. The
                    // target keeps its own amount and is flagged for review.
                    !withoutMovedOnly -> {
                        combinedAmount = targetDraft.amountDigits
                        amountUnknown = true
                    }
                    sourceAmount != null && targetAmount != null -> {
                        // Both amounts parse, so they are added. For example, "3" and "5" give
                        // "8". The review flag carries over from either side.
                        combinedAmount = (sourceAmount + targetAmount).toString()
                        amountUnknown = targetDraft.needsReview.contains(InventoryField.AMOUNT)
                            || source.draft.needsReview.contains(InventoryField.AMOUNT)
                    }
                    else -> {
                        // If either amount is blank or not numeric, the target's digits are used,
                        // or the source's when the target's are empty. The result is always
                        // flagged.
                        combinedAmount = targetDraft.amountDigits.ifEmpty { source.draft.amountDigits }
                        amountUnknown = true
                    }
                }
                val mergedTarget = targetEntry.draft.copy(
                    itemsText = labelSet,
                    amountDigits = combinedAmount,
                    memo = combinedMemo,
                    needsReview = if (amountUnknown) targetDraft.needsReview + InventoryField.AMOUNT else targetDraft.needsReview,
                )
                batch.updateEntry(targetEntry.key) {
                    it.copy(draft = mergedTarget, edited = true)
                }
            }
        }

        // 원본에 남는 품목이 없으면 원본 초안을 지우고, 남으면 남은 품목으로 갱신한다.
        return if (remaining.isEmpty()) {
            // All items were moved, so the source draft is deleted.
            changed.copy(entries = changed.entries.filter { it.key != key })
        } else {
            // The remaining items no longer match the original amount, so the source amount is
            // flagged.
            changed.updateEntry(key) {
                it.copy(
                    draft = it.draft.copy(
                        itemsText = remaining.joinToString(", "),
                        needsReview = it.draft.needsReview + InventoryField.AMOUNT,
                    ),
                    edited = true,
                )
            }
        }
    }

    /**
     * 저장 전 검증 — 저장할 수 없는 초안의 key와 빠진 항목이 있는 초안의 key를 모은다.
     */
    fun check(batch: ScanBatch): SaveCheck {
        // Both lists cover only savable entries. A key can appear in both lists.
        val targets = batch.savable
        return SaveCheck(
            targets.filterNot { it.draft.validate().canSave }.map { it.key },
            targets.filter { it.draft.validate().missing.isNotEmpty() }.map { it.key },
        )
    }

    /**
     * 저장 성공분을 초안에서 걷어낸다. 같은 이미지의 초안이 전부 저장됐으면 그 이미지도 뺀다.
     */
    fun dropSaved(batch: ScanBatch, savedIndexes: Collection<Int>): ScanBatch {
        val targets = batch.savable
        // savedIndexes are positions in batch.savable, not entry keys. They must refer to the same
        // savable list that recordsToSave used. Positions outside that list are ignored.
        val savedKeys = savedIndexes.mapNotNull { targets.getOrNull(it)?.key }.toSet()
        if (savedKeys.isEmpty()) return batch
        val remaining = batch.entries.filterNot { it.key in savedKeys }
        val touchedImages = targets.filter { it.key in savedKeys }.map { it.imageId }.toSet()
        // An image is removed only when no entry of any kind is left for it, including entries
        // that were not savable.
        val finished = touchedImages.filter { imageId -> remaining.none { it.imageId == imageId } }.toSet()
        return batch.copy(
            images = batch.images.filterNot { it.id in finished },
            entries = remaining,
        )
    }

    /**
     * 초안을 저장 레코드로 바꾼다. 생성·수정 시각은 순서마다 1ms씩 당겨 저장 순서를 보존한다.
     */
    fun recordsToSave(batch: ScanBatch, now: Long): List<InventoryRecord> =
        batch.savable.mapIndexed { index, entry ->
            val image = batch.image(entry.imageId)!!
            val validation = entry.draft.validate()
            // Changed means the edited flag is set or the values or memo differ from the AI draft.
            // With no AI draft, an empty draft is the baseline.
            val edited = isChanged(entry)
            // Timestamps go down by list position. With now = 1000, three entries get 1000, 999
            // and 998.
            InventoryRecord(
                date = validation.date,
                totalAmount = validation.amount,
                itemsText = validation.itemsText,
                items = validation.items,
                category = entry.draft.category,
                memo = entry.draft.memo.trim(),
                imagePath = image.imagePath,
                regions = entry.draft.regions,
                // 수동 입력 전환을 AI 기록 저장으로 포장하지 않는다 — 출처를 구분해 남긴다.
                aiProvider = if (image.manual) null else image.aiProvider,
                aiModel = if (image.manual) null else image.aiModel,
                rawAiJson = if (image.manual) null else image.rawAiJson,
                edited = (edited && !image.manual),
                createdAt = now - index,
                updatedAt = now - index,
            )
        }

    /**
     * 저장 대상 초안이 하나도 없는 이미지들의 경로.
     */
    fun unusedImagePaths(batch: ScanBatch): List<String> {
        // This includes skipped images and images whose drafts are all outside savable.
        val kept = batch.savable.map { it.imageId }.toSet()
        return batch.images.filterNot { it.id in kept }.map { it.imagePath }
    }

    /**
     * 사용자가 손댄 초안이나 건너뛴 이미지가 하나라도 있는가.
     */
    fun hasUserChanges(batch: ScanBatch): Boolean =
        batch.entries.any { entry -> isChanged(entry) } ||
            batch.images.any { it.status == ImageStatus.SKIPPED }

    /** 이 이미지의 초안 중 사용자가 손댄 것이 있는가. */
    fun hasUserChanges(batch: ScanBatch, imageId: Int): Boolean =
        batch.entriesOf(imageId).any { isChanged(it) }

    /**
     * The memo is compared separately. A missing AI draft counts as an empty draft with an empty
     * memo.
     */
    private fun isChanged(entry: BatchEntry): Boolean =
        entry.edited ||
            entry.draft.values() != (entry.aiDraft ?: RecordDraft()).values() ||
            entry.draft.memo != (entry.aiDraft?.memo ?: "")

    // --- internals ---

    /** 이전 초안이 있으면 그대로 두고 완료로 되돌리며, 없을 때만 실패로 둔다. */
    private fun BatchImage.stopOrKeep(batch: ScanBatch, message: String): BatchImage =
        if (batch.entriesOf(id).isNotEmpty())
            copy(status = ImageStatus.DONE, errorMessage = REANALYZE_KEPT)
        else copy(status = ImageStatus.FAILED, errorMessage = message)

    private fun ScanBatch.updateImage(imageId: Int, change: (BatchImage) -> BatchImage): ScanBatch =
        copy(images = images.map { if (it.id == imageId) change(it) else it })

    private fun ScanBatch.updateEntry(key: Long, change: (BatchEntry) -> BatchEntry): ScanBatch =
        copy(entries = entries.map { if (it.key == key) change(it) else it })

    private fun ScanBatch.replaceEntries(
        imageId: Int,
        drafts: List<Pair<RecordDraft, RecordDraft?>>,
    ): ScanBatch {
        // Keys come from nextKey and nextKey moves past every key handed out, so keys of replaced
        // entries are never reused. For example, nextKey 10 with three drafts gives keys 10, 11
        // and 12, and nextKey becomes 13.
        var key = nextKey
        val built = drafts.mapIndexed { i, (draft, ai) ->
            BatchEntry(key = key + i, imageId = imageId, draft = draft, aiDraft = ai)
        }
        key += drafts.size
        // 같은 이미지의 이전 초안은 교체된다.
        val kept = entries.filter { it.imageId != imageId }
        // 새 초안은 이미지 id 순서에 맞는 자리에 끼워 넣는다.
        val before = kept.filter { it.imageId < imageId }
        val after = kept.filter { it.imageId > imageId }
        return copy(
            entries = before + built + after,
            nextKey = key,
        )
    }
}
