package com.velnerio.feature.inventory.ui.scan

import com.velnerio.core.server.serverMessageOr
import com.velnerio.feature.inventory.server.PartialSaveException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

// 저장 실행 — 부분 실패는 저장된 영수증만 빼고 배치를 유지한다.
internal suspend fun saveBatch(batch: ScanBatch, model: InventoryScanViewModel) {
    val records = ScanBatchLogic.recordsToSave(batch, System.currentTimeMillis())
    val saved = try {
        model.repository.saveAll(records)
    } catch (e: CancellationException) {
        // Rethrown so the generic catch below doesn't report cancellation as a save failure.
        throw e
    } catch (e: PartialSaveException) {
        // 일부만 저장됐다 — 저장된 영수증은 배치에서 빼고 실패분은 남겨.
        // 다시 저장하면 남은 것만 보내므로 같은 영수증이 두 번 들어가지 않는다.
        model._state.value.batch?.let { current ->
            val reduced = ScanBatchLogic.dropSaved(current, e.keptIndexes)
            // Persisted too, so a restored batch won't resend receipts already saved.
            model.persist(reduced)
            model._state.update { it.copy(batch = reduced) }
        }
        val reason = e.serverMessageOr("저장하지 못했어요. 다시 시도해 주세요.")
        model._state.update {
            // Empty keptIndexes means nothing was saved; otherwise the saved count leads the
            // message.
            it.copy(
                saving = false,
                message = if (e.keptIndexes.isEmpty()) reason
                else "${e.keptIndexes.size}건은 저장했어요. 나머지: $reason",
            )
        }
        return
    } catch (e: Exception) {
        model._state.update {
            it.copy(saving = false, message = e.serverMessageOr("저장하지 못했어요. 다시 시도해 주세요."))
        }
        return
    }

    // 저장 성공 — 채택되지 않은 배치 이미지를 치운다.
    // NonCancellable: 취소되어도 정리는 끝까지 간다.
    withContext(NonCancellable) {
        discardUnusedImages(batch, model)
    }
    // Cleared only on full success; every failure path returns earlier, keeping it.
    model.clearPersisted()
    model._state.update { it.copy(savedIds = saved) }
}
