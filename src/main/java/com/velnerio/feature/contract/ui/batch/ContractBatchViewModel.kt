package com.velnerio.feature.contract.ui.batch

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.velnerio.core.common.NormRect
import com.velnerio.core.common.appJson
import com.velnerio.feature.contract.data.ContractField
import com.velnerio.feature.contract.data.ContractRecord
import com.velnerio.feature.contract.domain.BatchItem
import com.velnerio.feature.contract.domain.BatchSaveCheck
import com.velnerio.feature.contract.domain.BatchStage
import com.velnerio.feature.contract.domain.BatchStatus
import com.velnerio.feature.contract.domain.ContractBatch
import com.velnerio.feature.contract.domain.DraftEdit
import com.velnerio.feature.contract.ui.common.AnalysisOutcome
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer

/**
 * 일괄 분석의 상태·실행·저장을 담당한다. 진행 중인 분석도 viewModelScope 안에서 돌아서, 화면이 재구성돼도
 * 끊기지 않는다. 스냅샷은 [persistSnapshots]가 디바운스(400ms)로 SavedStateHandle에 기록해 프로세스가 kill된
 * 뒤에도 복원된다.
 *
 * @param analyze 항목 하나를 분석하는 suspend 함수 — provider를 받고, onStage로 진행 단계를 알린다.
 * [background]는 스냅샷 인코딩을 위해 받는 디스패처다(기본값 Default).
 */
class ContractBatchViewModel(
  imagePaths: List<String>,
  labels: List<String>,
  private val store: BatchStore,
  private val savedStateHandle: SavedStateHandle,
  analyze: suspend (BatchItem, provider: String?, onStage: (BatchStage) -> Unit) -> AnalysisOutcome,
  private val background: CoroutineDispatcher = Dispatchers.Default,
) : ViewModel() {

  /** 저장 성공 후의 요약. 프로세스 kill 뒤 복원해서 결과 화면을 다시 띄우는 데 쓴다. */
  private var finished: FinishedBatch? = restoreFinished()

  /**
   * A restored finished summary wins and leaves no items. Otherwise the snapshot is used, and only
   * without one is a new batch built from the paths.
   */
  private val items =
    MutableStateFlow<List<BatchItem>>(
      if (finished != null) emptyList() else restoreItems() ?: ContractBatch.create(imagePaths, labels)
    )
  private val flags =
    MutableStateFlow(
      finished?.let {
        Flags( // 요약만 남는다
          savedCount = it.count,
          savedNames = it.names,
          finishedBeforeRestore = true,
        )
      }
        // open>=0 만 펼침으로 본다: -1은 close()가 남기는 "닫음" 표시다.
        ?: Flags(openId = savedStateHandle.get<Int>(KEY_OPEN)?.takeIf { id -> id >= 0 })
    )
  private val runner = BatchRunner(viewModelScope, items, analyze = analyze)

  /** [state]에 합쳐지는 UI 플래그 — 항목 스냅샷(items)과 분리해, 플래그 변경이 스냅샷 인코딩 디바운스를
   *  발동시키지 않게 한다. */
  private data class Flags(
    val openId: Int? = null,
    val saving: Boolean = false,
    val savedCount: Int? = null,
    val savedNames: List<String> = emptyList(),
    val confirmSkipIds: List<Int>? = null,
    val discarded: Boolean = false,
    val finishedBeforeRestore: Boolean = false,
    val message: String? = null,
  )

  /** 저장 완료 후 복원용 요약 — 항목 전체 대신 저장 건수와 이름만 담는다. */
  @Serializable private data class FinishedBatch(val count: Int, val names: List<String>)

  /** UI 퍼블릭 진입점 — 항목·현재 펼침·UI 플래그를 한 번에 내려준다. */
  val state: StateFlow<BatchUiState> =
    combine(items, flags) { list, it -> it.toUi(list) }
      .stateIn(
        viewModelScope,
        SharingStarted.Eagerly,
        flags.value.toUi(items.value),
      )

  /**
   * 완료 요약이 없으면 스냅샷 기록과 분석을 시작하고, 아직 저장되지 않은 이미지 경로를
   * [BatchStore.keepImages]에 넘긴다.
   */
  init {
    if (finished == null) {
      // Started before pump so stage changes from the runner are recorded too.
      persistSnapshots() // 이후 변경을 디바운스로 기록
      runner.pump()
      val unsaved = ContractBatch.unsavedPaths(items.value)
      if (unsaved.isNotEmpty()) {
        viewModelScope.launch {
          try {
            store.keepImages(unsaved)
          } catch (e: CancellationException) {
            // catch (Exception) would also catch coroutine cancellation, so it is rethrown to let
            // viewModelScope stop the job.
            throw e
          } catch (e: Exception) {
            // 실패는 무시한다
          }
        }
      }
    }
  }

  private fun Flags.toUi(list: List<BatchItem>): BatchUiState =
    BatchUiState(
      items = list,
      progress = ContractBatch.progress(list),
      openId = openId,
      saving = saving,
      savedCount = savedCount,
      savedNames = savedNames,
      confirmSkipIds = confirmSkipIds,
      discarded = discarded,
      finishedBeforeRestore = finishedBeforeRestore,
      message = message,
    )

  // ── 펼침 ───────────────────────────────────────────────────
  fun open(id: Int) {
    flags.update { it.copy(openId = id) }
    // Written so the open item survives a kill. close() writes -1 rather than removing the key.
    savedStateHandle[KEY_OPEN] = id
  }

  /** -1로 "닫음"을 저장한다. */
  fun close() {
    flags.update { it.copy(openId = null) }
    savedStateHandle[KEY_OPEN] = -1
  }

  /** 다음으로 확인할 항목을 연다 — afterId 뒤쪽부터, 그다음 앞쪽에서 실패했거나 확인할 점이 남은 완료 항목을
   *  찾는다. 없으면 닫는다. */
  fun openNext(afterId: Int) {
    val list = items.value
    // Wraps around and leaves out afterId itself: ids 0..4 with afterId 2 are searched as 3, 4, 0,
    // 1.
    val ordered = list.filter { it.id > afterId } + list.filter { it.id < afterId }
    val next =
      ordered.firstOrNull {
        it.status == BatchStatus.Failed ||
          (it.status == BatchStatus.Done && it.shownChecks.isNotEmpty())
      }
    if (next != null) open(next.id) else close()
  }

  // ── 항목 편집/확인/재영역 ─────────────────────────────────
  fun edit(id: Int, edit: DraftEdit) =
    items.update { l -> ContractBatch.edit(l, id, edit) }

  fun confirm(id: Int, field: ContractField) =
    items.update { l -> ContractBatch.confirm(l, id, field) }

  /** 필드의 영역을 원본 기준 정규화 좌표로 바꾼다. */
  fun setRegion(id: Int, field: ContractField, region: NormRect) =
    items.update { l -> ContractBatch.setRegion(l, id, field, region) }

  // ── 재시도 (provider를 런너에 넘긴다) ──────────────────────
  fun retry(id: Int, provider: String? = null) {
    // Set even when provider is null, before pump restarts the reset items.
    runner.provider = provider
    items.update { l -> ContractBatch.retry(l, id) }
    runner.pump()
  }

  fun retryFailed(provider: String? = null) {
    runner.provider = provider
    items.update { l -> ContractBatch.retryFailed(l) }
    runner.pump()
  }

  fun skip(id: Int) {
    // Cancelled before being marked skipped. The pump below lets the runner move on.
    runner.cancel(id) // 분석 중인 항목이면 취소한다
    items.update { l -> ContractBatch.skip(l, id) }
    // 다음 항목을 시작한다
    runner.pump()
  }

  fun include(id: Int) {
    items.update { l -> ContractBatch.include(l, id) }
    // 다음 항목을 시작한다
    runner.pump()
  }

  // ── 저장 ───────────────────────────────────────────────────
  fun saveAll() {
    val f = flags.value
    // Ignores repeat taps while saving and any call after a save has finished.
    if (f.saving || f.savedCount != null) return
    val check = ContractBatch.saveCheck(items.value)
    when (check) {
      BatchSaveCheck.Busy -> {
        message("아직 읽고 있어요. 다 읽으면 저장할 수 있어요.")
      }
      BatchSaveCheck.Empty -> {
        message("저장할 계약서가 없어요.")
      }
      is BatchSaveCheck.Invalid -> {
        open(check.id)
        // The message counts from one, so id 0 is shown as the 1st contract.
        message("${check.id + 1}번째 계약서: ${check.message}")
      }
      is BatchSaveCheck.NeedsSkip -> {
        flags.update { it.copy(confirmSkipIds = check.blankIds) }
      }
      is BatchSaveCheck.Ready -> {
        save(check.saveIds)
      }
    }
  }

  fun confirmSkipAndSave() {
    val ids = flags.value.confirmSkipIds ?: return
    // The confirmation is cleared first, so it closes whatever the check below returns.
    flags.update { it.copy(confirmSkipIds = null) }
    // All blank items are skipped in one update, then checked again. Busy or NeedsSkip does
    // nothing.
    items.update { l -> ids.fold(l) { acc, id -> ContractBatch.skip(acc, id) } }
    when (val check = ContractBatch.saveCheck(items.value)) {
      is BatchSaveCheck.Ready -> save(check.saveIds)
      BatchSaveCheck.Empty -> message("저장할 계약서가 없어요.")
      is BatchSaveCheck.Invalid -> {
        open(check.id)
        message("${check.id + 1}번째 계약서: ${check.message}")
      }
      else -> Unit
    }
  }

  fun dismissSkip() {
    flags.update { it.copy(confirmSkipIds = null) }
  }

  private fun save(ids: List<Int>) {
    flags.update { it.copy(saving = true) }
    viewModelScope.launch {
      // 이미 저장된 이미지를 먼저 표시해 같은 계약서를 두 번 저장하지 않는다.
      val existing: Map<String, Long>? =
        try {
          store.savedImageIds()
        } catch (e: CancellationException) {
          throw e
        } catch (e: Exception) {
          null
        }
      if (existing == null) {
        // 저장된 이미지 목록을 읽지 못했다
        flags.update { it.copy(saving = false, message = SAVE_FAILED) }
        return@launch
      }
      items.update { l -> ContractBatch.markAlreadySaved(l, existing) }
      // Saved ids are recorded at once (and after each insert below). After a kill mid-save,
      // restored items keep savedId and the retry skips them instead of inserting them again.
      persistNow() // 표시 상태를 바로 기록한다
      for (id in ids) {
        val item = items.value.firstOrNull { it.id == id } ?: continue
        if (item.savedId != null) continue // 이미 저장된 항목
        val record = toRecord(item)
        val insertedId =
          try {
            store.insert(record)
          } catch (e: CancellationException) {
            throw e
          } catch (e: Exception) {
            null
          }
        // Stops at the first failed insert. Items already inserted keep savedId and saving goes
        // back to false, so pressing save again only inserts the rest.
        if (insertedId == null) {
          flags.update { it.copy(saving = false, message = SAVE_FAILED) }
          return@launch
        }
        items.update { l -> l.map { entry -> if (entry.id == id) entry.copy(savedId = insertedId) else entry } }
        persistNow()
      }
      val saved = items.value.filter { it.savedId != null }
      // Blank names are dropped, so names can be shorter than count: 3 saved with one blank name
      // gives count 3 and 2 names.
      val finishedBatch = FinishedBatch(saved.size, saved.map { it.draft.name.trim() }.filter { it.isNotEmpty() })
      finished = finishedBatch
      // KEY_FINISHED is written before the snapshot is removed, so a kill between the two still
      // restores as finished. Setting finished first also makes canPersist false, so no later
      // write brings the snapshot back.
      savedStateHandle[KEY_FINISHED] = appJson.encodeToString(FinishedBatch.serializer(), finishedBatch)
      savedStateHandle.remove<String>(KEY_SNAPSHOT)
      deleteUnsaved()
      flags.update { it.copy(saving = false, savedCount = finishedBatch.count, savedNames = finishedBatch.names) }
    }
  }

  fun discard() {
    val f = flags.value
    if (f.discarded || f.saving || f.savedCount != null) return
    // finished is set before savedCount during a save, so this also covers the moment between the
    // two.
    if (finished != null) return // 복원된 완료본은 버리지 않는다
    runner.cancelAll()
    viewModelScope.launch {
      deleteUnsaved()
      // 항목 스냅샷을 지운다 — 안 지우면 버린 계약서가 복원된다.
      savedStateHandle.remove<String>(KEY_SNAPSHOT)
      flags.update { it.copy(discarded = true) }
    }
  }

  /** 저장하지 않은 계약서의 이미지 사본을 지운다. 저장 목록을 읽지 못하면 아무것도 지우지 않고, 개별 삭제
   *  실패는 무시한다. */
  private suspend fun deleteUnsaved() {
    val existing =
      try {
        store.savedImageIds().keys
      } catch (e: CancellationException) {
        throw e
      } catch (e: Exception) {
        null
      }
    // Without the saved list nothing can be told apart, so no image copy is deleted.
    if (existing == null) return
    ContractBatch.deletablePaths(items.value, existing).forEach { path ->
      try {
        store.deleteImage(path)
      } catch (e: CancellationException) {
        throw e
      } catch (e: Exception) {
        // 개별 삭제 실패는 무시한다
      }
    }
  }

  fun consumeMessage() {
    flags.update { it.copy(message = null) }
  }

  private fun message(text: String) {
    flags.update { it.copy(message = text) }
  }

  /** 확정 상태를 개별 영속 계약서 한 행으로 매핑한다. */
  private fun toRecord(item: BatchItem): ContractRecord {
    val record =
      ContractRecord(
        imagePath = item.imagePath,
        aiProvider = item.aiProvider,
        aiModel = item.aiModel,
        rawAiJson = item.rawAiJson,
        edited = item.edited,
      )
    return item.draft.applyTo(record)
  }

  /** VM이 정리될 때 러너에서 돌던 분석 job을 취소한다. */
  override fun onCleared() {
    runner.cancelAll()
  }

  private fun restoreItems(): List<BatchItem>? {
    val raw = savedStateHandle.get<String>(KEY_SNAPSHOT) ?: return null
    // An unreadable snapshot gives null, which starts a fresh batch.
    val list = runCatching { appJson.decodeFromString(ListSerializer(BatchItem.serializer()), raw) }.getOrNull()
    return list?.let { ContractBatch.restore(it) }
  }

  private fun restoreFinished(): FinishedBatch? {
    val raw = savedStateHandle.get<String>(KEY_FINISHED) ?: return null
    return runCatching { appJson.decodeFromString(FinishedBatch.serializer(), raw) }.getOrNull()
  }

  private val canPersist: Boolean
    get() = !flags.value.discarded && finished == null

  private fun encode(list: List<BatchItem>): String? {
    return runCatching {
        appJson.encodeToString(ListSerializer(BatchItem.serializer()), list)
      }
      .getOrNull()
  }

  /** 디바운스 없이 현재 항목을 바로 SavedStateHandle에 기록한다. */
  private fun persistNow() {
    if (!canPersist) return
    encode(items.value)?.let { savedStateHandle[KEY_SNAPSHOT] = it }
  }

  /** 항목 변경을 디바운스로 SavedStateHandle에 기록해, 시스템이 프로세스를 kill해도 진행분이 복원되게 한다 */
  private fun persistSnapshots() {
    viewModelScope.launch {
      // Only a list that stays unchanged for 400 ms is encoded, so a burst of stage updates gives
      // one write.
      items.debounce(400).collect { list ->
        if (!canPersist) return@collect
        // 직렬화는 background 디스패처에서 한다. 쓰기 전에 다시 확인해, 인코딩 중에 버리기/저장이 일어났거나
        // 항목이 바뀌었으면 옛 스냅샷을 쓰지 않는다.
        val encoded = withContext(background) { encode(list) }
        // Re-checked after encoding: a discard or save may have finished meanwhile, and if items
        // changed the newer list arrives through the debounce anyway.
        if (encoded != null && canPersist && items.value === list)
          savedStateHandle[KEY_SNAPSHOT] = encoded
      }
    }
  }

  private companion object {
    const val KEY_SNAPSHOT = "contract.batch.items"
    const val KEY_FINISHED = "contract.batch.finished"
    const val KEY_OPEN = "contract.batch.open"
    const val SAVE_FAILED = "저장하지 못한 계약서가 있어요. 저장 공간을 확인하고 다시 눌러 주세요."
  }
}
