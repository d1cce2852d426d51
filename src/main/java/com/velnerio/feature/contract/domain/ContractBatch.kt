/*
 * Drives batch recognition of contract images as a list of BatchItem values that move between
 * Queued, Running, Done, Failed and Skipped. Each transition returns a new list and leaves its
 * input alone. A caller builds the queue with create, asks nextToStart which ids to launch, then
 * reports started, stage, and analyzed or failed for each id. After a process restart it calls
 * restore. Once an item has a savedId, edits, retries and skips leave it as it is. saveCheck gates
 * batch saving, and markAlreadySaved and deletablePaths match items to files by absolute path.
 */
package com.velnerio.feature.contract.domain

import com.velnerio.core.common.NormRect
import com.velnerio.feature.contract.data.ContractField
import java.io.File
import java.time.LocalDate

/**
 * 合同批量录入的队列状态机（纯函数）。
 *
 * 约定：所有转移函数都「入队列 → 出新队列」、不修改入参、无副作用。
 */
object ContractBatch {

    /** 默认同时识别的张数。 */
    const val MAX_CONCURRENT = 2

    // ── 队列生成 ────────────────────────────────────────────────────────────────

    /** 按图片路径生成队列；标签缺失或为空白时取路径里的文件名。 */
    fun create(paths: List<String>, labels: List<String?> = emptyList()): List<BatchItem> =
        paths.mapIndexed { i, path ->
            BatchItem(
                id = i,
                imagePath = path,
                label = labels.getOrNull(i)?.takeIf { it.isNotBlank() }
                    ?: path.substringAfterLast('/').substringAfterLast('\\'),
            )
        }

    // ── 调度 ────────────────────────────────────────────────────────────────────

    /** 按 [maxConcurrent] 算出本轮可启动的排队项（FIFO）；已满并发或无排队 → 空。 */
    fun nextToStart(items: List<BatchItem>, maxConcurrent: Int = MAX_CONCURRENT): List<Int> {
        // Free slots are counted from items that are still Running, so the caller must apply
        // started before the next call, or the same ids come back again.
        val running = items.count { it.status == BatchStatus.Running }
        val free = maxConcurrent - running
        // A maxConcurrent of zero or less also lands here. Example: maxConcurrent 2 with one
        // Running item gives free = 1, so only the first Queued id in list order is returned.
        if (free <= 0) return emptyList()
        return items.asSequence()
            .filter { it.status == BatchStatus.Queued }
            .take(free)
            .map { it.id }
            .toList()
    }

    // ── 转移 ────────────────────────────────────────────────────────────────────

    /**
     * 转成 Running，**清掉旧 [BatchItem.failure]**：重试后别让上一次的失败原因继续挂在卡片上。
     * stage 落到 [BatchStage.Enhancing]。
     */
    fun started(items: List<BatchItem>, id: Int): List<BatchItem> = update(items, id) {
        // Starting does not require the item to be Queued; any item with this id is forced to
        // Running.
        it.copy(status = BatchStatus.Running, stage = BatchStage.Enhancing, failure = null)
    }

    fun stage(items: List<BatchItem>, id: Int, stage: BatchStage): List<BatchItem> = update(items, id) {
        // Stage reports for an item that is no longer Running, for example one that already failed
        // or was skipped, are ignored.
        if (it.status == BatchStatus.Running) it.copy(stage = stage) else it
    }

    /**
     * 识别成功：写入草稿与复核信息，状态转为 Done。
     *
     * 重置 [BatchItem.touched]：「用户手改过」要重新从零攒。
     */
    fun analyzed(
        items: List<BatchItem>,
        id: Int,
        result: ContractAiResult,
        provider: String?,
        model: String?,
        rawJson: String?,
    ): List<BatchItem> = update(items, id) {
        // A result that arrives after the item left Running, for example because it was skipped
        // meanwhile, is dropped and changes nothing.
        if (it.status != BatchStatus.Running) return@update it
        // draft and aiDraft start equal; edit later changes only draft, so aiDraft keeps the
        // recognition output.
        it.copy(
            status = BatchStatus.Done,
            draft = result.draft,
            aiDraft = result.draft,
            needsCheck = result.needsCheck,
            // hints 只留 needsCheck 里的
            hints = result.hints.filterKeys { f -> f in result.needsCheck },
            regions = result.regions,
            touched = emptySet(),
            aiProvider = provider,
            aiModel = model,
            rawAiJson = rawJson,
            looksLikeContract = result.looksLikeContract,
            failure = null,
        )
    }

    /**
     * 识别失败：
     * - 一般错误 → 只置本张失败
     * - [BatchFailureKind.stopsBatch] 的失败 → 同时把还在排队的项一并失败掉。Running 里正在跑的不动。
     */
    fun failed(items: List<BatchItem>, id: Int, failure: BatchFailure): List<BatchItem> {
        // Only a Running item can be marked Failed; for any other item the failure report is
        // ignored.
        val afterThis = update(items, id) {
            if (it.status == BatchStatus.Running) it.copy(status = BatchStatus.Failed, failure = failure) else it
        }
        if (!failure.kind.stopsBatch) return afterThis
        // Example: A and B are Running and C is Queued. A fails with a kind that stops the batch.
        // A and C become Failed with the same failure, and B keeps running. Done items are not
        // touched.
        return afterThis.map {
            if (it.status == BatchStatus.Queued) it.copy(status = BatchStatus.Failed, failure = failure) else it
        }
    }

    /** 重试 Done / Failed 的项。**已保存的不准重试**。 */
    fun retry(items: List<BatchItem>, id: Int): List<BatchItem> = update(items, id) {
        if (it.savedId != null) return@update it
        // Running, Queued and Skipped items stay as they are. Draft, checks and regions from a
        // previous run are kept until the next analyzed overwrites them.
        if (it.status == BatchStatus.Done || it.status == BatchStatus.Failed) {
            it.copy(status = BatchStatus.Queued, failure = null)
        } else {
            it
        }
    }

    /** 一键重试全部未保存的失败项。*/
    fun retryFailed(items: List<BatchItem>): List<BatchItem> = items.map {
        // Unlike retry, Done items are left alone here.
        if (it.status == BatchStatus.Failed && it.savedId == null) {
            it.copy(status = BatchStatus.Queued, failure = null)
        } else {
            it
        }
    }

    /** 跳过——保存前手动排除一张。 */
    fun skip(items: List<BatchItem>, id: Int): List<BatchItem> = update(items, id) {
        // Skipping works from any status, including Running. A later analyzed for that item is
        // then ignored because it is no longer Running.
        if (it.savedId == null) it.copy(status = BatchStatus.Skipped) else it
    }

    /**
     * 从「跳过」捞回来——[skip] 的退路。
     *
     * 按 item 身上的状态回到该在的位置：
     * 跑成过 → [BatchStatus.Done]、带过失败 → [BatchStatus.Failed]、压根没跑 → [BatchStatus.Queued]。
     */
    fun include(items: List<BatchItem>, id: Int): List<BatchItem> = update(items, id) {
        if (it.status != BatchStatus.Skipped) {
            it
        } else {
            when {
                // analyzed is checked before failure, so an item that has both goes back to Done.
                it.analyzed -> it.copy(status = BatchStatus.Done)
                it.failure != null -> it.copy(status = BatchStatus.Failed)
                else -> it.copy(status = BatchStatus.Queued)
            }
        }
    }

    // ── 复核交互 ────────────────────────────────────────────────────────────────

    /**
     * 改了字段值 → 过一遍复核（[reviewChecksAfterEdit]）；值真的变了才记入 [BatchItem.touched]。
     * 已保存的项不可编辑。
     */
    fun edit(items: List<BatchItem>, id: Int, edit: DraftEdit): List<BatchItem> = update(items, id) {
        if (it.savedId != null) return@update it
        val newDraft = it.draft.applyEdit(edit)
        // An edit that leaves the draft equal still runs through the review checks, but it does
        // not add the field to touched.
        val unchanged = newDraft == it.draft
        // Review uses the new draft, so checks and hints can change even when the value did not.
        val (checks, hints) = reviewChecksAfterEdit(it.needsCheck, it.hints, newDraft, edit)
        it.copy(
            draft = newDraft,
            needsCheck = checks,
            hints = hints,
            touched = if (unchanged) it.touched else it.touched + edit.field,
        )
    }

    fun confirm(items: List<BatchItem>, id: Int, field: ContractField): List<BatchItem> = update(items, id) {
        // Saved items reject confirmation just as they reject edits.
        if (it.savedId != null) return@update it
        it.copy(
            needsCheck = it.needsCheck.confirmed(field),
            // 确认了就连提示一起去掉
            hints = it.hints - field,
        )
    }

    fun setRegion(items: List<BatchItem>, id: Int, field: ContractField, region: NormRect): List<BatchItem> = update(items, id) {
        if (it.savedId != null) return@update it
        // Map plus replaces any earlier region for the same field.
        it.copy(regions = it.regions + (field to region))
    }

    // ── 重启恢复 ────────────────────────────────────────────────────────────────

    /**
     * 进程被杀时 Running 的项没了主人——归回 Queued 等下次调度重跑。其余状态原样保留。
     */
    fun restore(items: List<BatchItem>): List<BatchItem> = items.map {
        // stage is left as it was; started sets it again when the item is rescheduled.
        if (it.status == BatchStatus.Running) it.copy(status = BatchStatus.Queued) else it
    }

    // ── 聚合 ────────────────────────────────────────────────────────────────────

    /** 把整批进度算成一组数字（跳过的项单独计数，不计入其余各项）。 */
    fun progress(items: List<BatchItem>): BatchProgress {
        // Example: 5 items, 1 Skipped, 2 Done and 2 Failed give total 4, done 2, failed 2, skipped
        // 1.
        val counted = items.filter { it.status != BatchStatus.Skipped }
        return BatchProgress(
            total = counted.size,
            queued = counted.count { it.status == BatchStatus.Queued },
            running = counted.count { it.status == BatchStatus.Running },
            done = counted.count { it.status == BatchStatus.Done },
            failed = counted.count { it.status == BatchStatus.Failed },
            skipped = items.size - counted.size,
        )
    }

    /**
     * 批量保存前的整体检查——**任何一条不合法就整批拒绝**，不做部分保存。
     */
    fun saveCheck(items: List<BatchItem>, today: LocalDate = LocalDate.now()): BatchSaveCheck {
        // 还有排队或在跑的项 → 先等它跑完
        if (items.any { it.status == BatchStatus.Queued || it.status == BatchStatus.Running }) {
            // Checked first, so no validation runs while any item is unfinished.
            return BatchSaveCheck.Busy
        }
        // Items already saved and skipped items take no part in any of the results below.
        val unsaved = items.filter { it.savedId == null && it.status != BatchStatus.Skipped }
        // Failed items that still have values are not counted here; whether they are saved depends
        // on willSave.
        val failedNoValues = unsaved.filter { it.status == BatchStatus.Failed && !it.hasValues }
        val failedIds = failedNoValues.map { it.id }

        val saving = unsaved.filter { it.willSave }
        for (item in saving) {
            // Validation runs against today, which can be passed in, so the date rules can be
            // tested with a fixed date.
            val error = item.draft.validationError(today)
            // The first invalid item in list order wins. This is checked before NeedsSkip, so an
            // invalid draft is reported even when blank failures also exist.
            if (error != null) return BatchSaveCheck.Invalid(id = item.id, message = error)
        }
        if (saving.isEmpty() && failedIds.isEmpty()) return BatchSaveCheck.Empty
        // 有失败且没有可用值的项 → 停下来问，别替用户做决定；跳过的项不算数
        if (failedIds.isNotEmpty()) {
            // saveIds lists what would still be saved if the blank failures were skipped.
            return BatchSaveCheck.NeedsSkip(blankIds = failedIds, saveIds = saving.map { it.id })
        }
        return BatchSaveCheck.Ready(saving.map { it.id })
    }

    /** 待复核条数：每张已完成项 [BatchItem.shownChecks] 之和。 */
    fun needsCheckCount(items: List<BatchItem>): Int =
        items.filter { it.status == BatchStatus.Done }.sumOf { it.shownChecks.size }

    /**
     * 整队被卡住时的失败原因。
     *
     * 只挑 [BatchFailureKind.stopsBatch] 的失败项；没有这样的项（或 failure 为空）→ 返回 null。
     */
    fun blockingFailure(items: List<BatchItem>): BatchFailure? = items.firstOrNull {
        // Only the first matching item in list order is reported.
        it.status == BatchStatus.Failed && it.failure?.kind?.stopsBatch == true
    }?.failure

    /** 所有未保存项的图片路径。 */
    fun unsavedPaths(items: List<BatchItem>): List<String> =
        items.filter { it.savedId == null }.map { it.imagePath }

    /**
     * 可删除的文件：未保存项的路径里，剔掉仍被 [referenced] 引用的（按归一化路径比较）。
     */
    fun deletablePaths(items: List<BatchItem>, referenced: Collection<String>): List<String> {
        // Both sides are made absolute, so "a.jpg" and "./a.jpg" under the same working directory
        // count as the same file.
        val living = referenced.map { normalized(it) }.toSet()
        // Skipped items are unsaved, so their images can also be returned as deletable.
        return unsavedPaths(items).filter { normalized(it) !in living }
    }

    /**
     * 把已保存的记录按图片路径记到对应项的 [BatchItem.savedId] 上，免得被批量保存二次插入。
     * 已带 savedId 的项不动。
     */
    fun markAlreadySaved(items: List<BatchItem>, savedIds: Map<String, Long>): List<BatchItem> {
        // With nothing to match, the same list instance is returned.
        if (savedIds.isEmpty()) return items
        // 两边都走 normalized()，按同样的规则比较路径
        val byNorm = savedIds.mapKeys { normalized(it.key) }
        return items.map { item ->
            if (item.savedId != null) return@map item
            // An item whose path has no saved record stays unchanged.
            val id = byNorm[normalized(item.imagePath)] ?: return@map item
            item.copy(savedId = id)
        }
    }

    // ── 内部 ────────────────────────────────────────────────────────────────────

    /** 路径归一：字符串不同的路径可能指向同一个文件，统一成绝对路径再比较。*/
    private fun normalized(path: String): String = File(path).absolutePath

    /**
     * Every item whose id matches is transformed, and order and size are kept. An unknown id
     * returns an unchanged copy of the list.
     */
    private fun update(items: List<BatchItem>, id: Int, transform: (BatchItem) -> BatchItem): List<BatchItem> =
        items.map { if (it.id == id) transform(it) else it }
}
