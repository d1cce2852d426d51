package com.velnerio.feature.contract.ui.batch

import com.velnerio.feature.contract.domain.BatchFailures
import com.velnerio.feature.contract.domain.BatchItem
import com.velnerio.feature.contract.domain.BatchStage
import com.velnerio.feature.contract.domain.ContractBatch
import com.velnerio.feature.contract.ui.common.AnalysisOutcome

import java.util.HashMap
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * 일괄 입력의 AI 분석 코루틴을 띄우고 거두는 러너. 순수 일정 계산은 [ContractBatch], 표시는 BatchRowText 가 맡고,
 * 여기는 결과를 행에 되돌린다. 동시에 [maxConcurrent]장까지 돌리고, 한 장이 끝나면 그 빈자리를 채운다.
 */
class BatchRunner(
    private val scope: CoroutineScope,
    private val items: MutableStateFlow<List<BatchItem>>,
    private val maxConcurrent: Int = 2,
    private val analyze: suspend (item: BatchItem, provider: String?, onStage: (BatchStage) -> Unit) -> AnalysisOutcome,
) {
    private val jobs = HashMap<Int, Job>()

    /** 분석에 쓸 공급자. 각 행은 출발할 때의 값을 쓴다 */
    var provider: String? = null

    /** 지금 돌고 있는 행 수 */
    val runningCount: Int get() = jobs.size

    /** 빈 자리가 있는 만큼 기다리는 행을 출발시킨다 */
    fun pump() {
        ContractBatch.nextToStart(items.value, maxConcurrent).forEach { start(it) }
    }

    /** 한 행의 작업을 거둔다 */
    fun cancel(id: Int) {
        // A cancelled job rethrows before its own cleanup, so its entry is dropped here and no
        // pump follows.
        jobs.remove(id)?.cancel()
    }

    /** 모두 거두고 러너를 비운다 */
    fun cancelAll() {
        jobs.values.toList().forEach { it.cancel() }
        jobs.clear()
    }

    private fun start(id: Int) {
        // A row that is already running is never launched twice.
        if (id in jobs) return
        // The row is marked started before launch, so the copy read next is the updated row.
        items.update { ContractBatch.started(it, id) }
        val item = items.value.find { it.id == id } ?: return
        // The provider is captured now, so later changes reach only rows started afterwards.
        val usedProvider = provider
        val job = scope.launch {
            val outcome = try {
                analyze(item, usedProvider) { stage ->
                    items.update { ContractBatch.stage(it, id, stage) }
                }
            } catch (cancelled: CancellationException) {
                // Cancellation is rethrown so that a cancelled row is not recorded as failed.
                throw cancelled
            } catch (e: Exception) {
                AnalysisOutcome.Failed(BatchFailures.unexpected)
            }
            items.update { list ->
                when (outcome) {
                    is AnalysisOutcome.Read -> ContractBatch.analyzed(
                        list,
                        id,
                        outcome.result,
                        outcome.provider,
                        outcome.model,
                        outcome.rawJson,
                    )
                    is AnalysisOutcome.Failed -> ContractBatch.failed(list, id, outcome.failure)
                }
            }
            // Freeing the entry and then pumping refills the slot, which keeps up to maxConcurrent
            // rows running.
            jobs.remove(id)
            pump()
        }
        jobs[id] = job
    }
}
