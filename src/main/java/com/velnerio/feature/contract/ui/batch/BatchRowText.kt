/*
 * Builds the one-line texts for a batch-entry screen: each row gets a title from the draft name or
 * its position and a subtitle chosen by status, and the summary header gets a title and a detail
 * line from the progress counts.
 */
package com.velnerio.feature.contract.ui.batch

import com.velnerio.core.common.KoreanFormat
import com.velnerio.feature.contract.domain.BatchItem
import com.velnerio.feature.contract.domain.BatchProgress
import com.velnerio.feature.contract.domain.BatchStatus
import com.velnerio.feature.contract.domain.ContractDraft
import com.velnerio.feature.contract.domain.PhoneInput

/** 행의 한 줄 문구. 상태에 따라 읽어 낸 값 요약 / AI 작업 단계 / 실패 이유 중 하나 */
object BatchRowText {

    fun title(item: BatchItem): String = when {
        item.draft.name.isNotBlank() -> item.draft.name.trim()
        // A blank name falls back to a 1-based number only while the row is unfinished and has no
        // values; for example, id 0 shows "계약서 1".
        item.status != BatchStatus.Done && !item.hasValues -> "계약서 ${item.id + 1}"
        else -> "이름 없음"
    }

    fun subtitle(item: BatchItem): String = when (item.status) {
        BatchStatus.Queued -> "차례를 기다리고 있어요"
        BatchStatus.Running -> "${item.stage.label}…"
        BatchStatus.Skipped -> "저장하지 않아요 · 눌러서 다시 넣을 수 있어요"
        // A failed row that still has values shows them instead of the failure reason, which is
        // why isProblem flags only failed rows without values.
        BatchStatus.Failed -> if (item.hasValues) values(item) else (item.failure?.title ?: "읽지 못했어요")
        BatchStatus.Done -> values(item)
    }

    /** 눈에 띄게 표시할 가치가 있는 상태 — 읽기 실패 */
    fun isProblem(item: BatchItem): Boolean = item.status == BatchStatus.Failed && !item.hasValues

    /**
     * The active check comes first, so the counts pick the wording only once nothing is running;
     * for example, done 2 and failed 1 gives the "2장을 읽었어요" branch.
     */
    fun summaryTitle(progress: BatchProgress): String = when {
        progress.active -> "AI가 계약서를 읽고 있어요"
        progress.total == 0 -> "모든 계약서를 뺐어요"
        progress.done == 0 && progress.failed > 0 -> "계약서를 읽지 못했어요"
        progress.failed > 0 -> "${progress.done}장을 읽었어요. 나머지도 확인해 주세요"
        else -> "다 읽었어요. 확인하고 저장해 주세요"
    }

    fun summaryDetail(progress: BatchProgress): String = buildString {
        // A non-null line replaces the default count sentence, but the failed and skipped tails
        // are still appended; for example, total 5, done 3 and failed 1 gives "5장 중 3장을 읽었어요 · 못
        // 읽은 1장".
        append(progress.line ?: "${progress.total}장 중 ${progress.done}장을 읽었어요")
        if (progress.failed > 0) append(" · 못 읽은 ${progress.failed}장")
        if (progress.skipped > 0) append(" · 뺀 ${progress.skipped}장")
    }

    /** 읽어 낸 값 한 줄 요약 */
    private fun values(item: BatchItem): String {
        // Missing pieces are dropped before joining, so a draft with only an amount yields just
        // the won text.
        val parts = listOf(
            PhoneInput.display(item.draft.phoneDigits).takeIf { it.isNotBlank() },
            item.draft.amount?.let { KoreanFormat.won(it) },
            item.draft.parsedContractDate()?.let { KoreanFormat.monthDay(it) },
        ).filterNotNull().joinToString(" · ")
        // When nothing can be shown and the row has values that were never analyzed, the values
        // were typed by hand; otherwise the row asks for input.
        return parts.ifBlank {
            if (item.hasValues && !item.analyzed) "직접 입력했어요" else "읽은 내용이 없어요 · 눌러서 입력해 주세요"
        }
    }
}
