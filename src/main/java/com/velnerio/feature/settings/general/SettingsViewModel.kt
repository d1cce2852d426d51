package com.velnerio.feature.settings.general

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.velnerio.core.ai.AiService
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update

/**
 * 설정 화면. [AiService] 상태를 그대로 노출하면서, 기기 저장공간
 * 정보([StorageSource])를 추가로 들여와 한 상태로 합친다.
 */
class SettingsViewModel(
    ai: AiService,
    private val versionName: String,
    private val storageSource: StorageSource,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
) : ViewModel() {

    private val storage = MutableStateFlow(StorageUi())

    /**
     * The initial value is built from the current AI and storage values so the first collector
     * sees real data at once. WhileSubscribed(5_000) keeps the combine running 5 seconds after the
     * last collector leaves.
     */
    val state: StateFlow<SettingsUiState> = combine(ai.state, storage) { aiState, storageUi ->
        SettingsUiState(account = aiState, storage = storageUi, versionName = versionName)
    }.stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(5_000),
        SettingsUiState(account = ai.state.value, storage = storage.value, versionName = versionName),
    )

    /**
     * Declared above init so its null initializer runs before refreshStorage assigns the job;
     * placed below init, it would reset the running job to null.
     */
    private var storageJob: Job? = null

    init {
        refreshStorage()
    }

    /** 스캔(IO) 중에는 다시 호출되지 않게 한다 — 파일 트리를 여러 코루틴이 동시에 훑지 않도록. */
    fun refreshStorage() {
        if (storageJob?.isActive == true) return
        // Set before launching so the loading flag shows at once; the last report stays visible
        // while the scan runs.
        storage.update { it.copy(refreshing = true) }
        storageJob = viewModelScope.launch {
            // 어떤 단계에서 예외가 와도 loading 이 영영 true 로 남지 않도록 Result 로 받는다(취소는 그대로 전파).
            val result = try {
                Result.success(withContext(ioDispatcher) { storageSource.read() })
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Result.failure(e)
            }
            storage.update { current ->
                result.fold(
                    // 실패 시 이전 수치는 남기고, 보여줄 수치가 없을 때만 오류 칩을 켠다.
                    onSuccess = { StorageUi(report = it, refreshing = false, failed = false) },
                    onFailure = { current.copy(refreshing = false, failed = current.report == null) },
                )
            }
        }
    }
}
