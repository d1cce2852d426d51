package com.velnerio.feature.contract.ui.common

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.velnerio.core.common.ScanStorage
import com.velnerio.core.scan.ScanImport
import com.velnerio.core.scan.ScanPipeline
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * 스캔 공통 리듀서 — 선택 시트/안내(intro)/이미지 가져오기 진행/에러 상태를 한 곳에서
 * 관리한다. 안내 건너뛰기 설정([State.skipIntro]/[setSkipIntro])은 `feature_contract`
 * SharedPreferences 에 저장된다.
 *
 * state 갱신은 매번 새 [State] 객체를 만들어 `MutableStateFlow.update`(compare-and-set)로
 * 원자화한다.
 */
class ScanImportViewModel(
    private val appContext: Context,
    private val storage: ScanStorage,
    private val savedStateHandle: SavedStateHandle,
) : ViewModel() {

    data class State(
        val chooserVisible: Boolean = false,
        val introVisible: Boolean = false,
        val skipIntro: Boolean = false,
        val introSettingLoaded: Boolean = false,
        val importing: Boolean = false,
        val importProgress: Pair<Int, Int>? = null,
        val imported: ImportedScan? = null,
        val batch: ImportedBatch? = null,
        val error: String? = null,
    )

    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state.asStateFlow()

    private val prefs: SharedPreferences by lazy {
        appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    }

    init {
        viewModelScope.launch {
            val skip = withContext(Dispatchers.IO) {
                // If the read fails, it falls back to false, which shows the intro.
                runCatching { prefs.getBoolean(KEY_SKIP_INTRO, false) }.getOrDefault(false)
            }
            // introSettingLoaded lets the UI tell the default false apart from a stored false.
            _state.update { it.copy(skipIntro = skip, introSettingLoaded = true) }
        }
    }

    /** 가져오기 결과에 붙일 anchor 계약 id — [SavedStateHandle]에 보존되며, 없으면 -1. */
    private var anchorId: Long
        get() = savedStateHandle[KEY_ANCHOR] ?: -1L
        /**
         * The anchor is kept in SavedStateHandle, so a result imported after the process is
         * restored still carries it. If none was stored, the getter returns -1.
         */
        private set(value) { savedStateHandle[KEY_ANCHOR] = value }

    /** 호출부가 읽는 현재 anchor id. */
    val memberAnchorId: Long get() = anchorId

    /**
     * 스캔 시작 — anchor 를 기록하고 선택 시트를 띄운다. 가져오기 중이면 무시.
     */
    fun requestStart(memberAnchorContractId: Long) {
        // Requests made while an import is running are ignored, so the anchor cannot change before
        // that import's result is tagged with it.
        if (_state.value.importing) return
        anchorId = memberAnchorContractId
        _state.update { it.copy(chooserVisible = true) }
    }

    fun dismissChooser() {
        _state.update { it.copy(chooserVisible = false) }
    }

    /**
     * 스캔 시작 직진 — 선택 시트(chooserVisible)를 닫고 곧장 스캐너로 간다.
     *
     * `skipIntro` 면 [launchScanner]를 즉시 호출, 아니면 안내 시트(introVisible)를 띄운다.
     * 가져오기 중이면 no-op. anchor 는 [requestStart]와 같은 방식으로 기록한다.
     */
    fun requestScan(memberAnchorContractId: Long, launchScanner: () -> Unit) {
        val cur = _state.value
        if (cur.importing) return
        anchorId = memberAnchorContractId
        _state.update { it.copy(chooserVisible = false) }
        // The decision uses the skipIntro value read on entry. Until the stored setting has loaded
        // it is the default false, so the intro sheet is shown.
        if (cur.skipIntro) launchScanner() else _state.update { it.copy(introVisible = true) }
    }

    fun dismissIntro() {
        _state.update { it.copy(introVisible = false) }
    }

    /** "알겠어요" — 다음엔 안내 없이 바로 카메라. 저장은 IO 디스패처에서 한다. */
    fun setSkipIntro(skip: Boolean) {
        _state.update { it.copy(skipIntro = skip) }
        viewModelScope.launch(Dispatchers.IO) {
            // State has already changed, so a failed write is ignored. apply() writes
            // asynchronously.
            runCatching { prefs.edit().putBoolean(KEY_SKIP_INTRO, skip).apply() }
        }
    }

    /**
     * 스캐너 결과 반영 — 원본 이미지를 저장소로 가져와 [State.imported]에 싣는다.
     */
    fun onScanned(uri: Uri) {
        if (_state.value.importing) return
        viewModelScope.launch {
            _state.update { it.copy(introVisible = false, importing = true) }
            val result = try {
                ScanPipeline.importOriginal(storage, uri, "contract")
            } catch (e: IOException) {
                // 저장 공간 부족 등 I/O 실패 — 에러 시트로 알린다.
                _state.update {
                    it.copy(
                        importing = false,
                        error = e.message ?: "스캔 이미지를 저장하지 못했어요. 다시 스캔해 주세요.",
                    )
                }
                // The success update is skipped, so imported keeps its previous value.
                return@launch
            }
            _state.update {
                it.copy(
                    importing = false,
                    imported = ImportedScan(result.absolutePath, anchorId),
                )
            }
        }
    }

    /**
     * 고른 이미지들 가져오기 — 진행률을 [State.importProgress]로 알리고, 결과가 한 장이면
     * [State.imported], 여러 장이면 [State.batch]에 싣는다. 가져오기 중이거나 목록이 비면 무시.
     */
    fun onPicked(uris: List<Uri>) {
        if (_state.value.importing || uris.isEmpty()) return
        viewModelScope.launch {
            _state.update {
                // Progress starts at zero of the picked count, for example 0 to 3 for three URIs,
                // and the callback then replaces it with done to total.
                it.copy(chooserVisible = false, importing = true, importProgress = 0 to uris.size)
            }
            val result = ScanImport.importAll(appContext, storage, uris, "contract") { done, total ->
                _state.update { it.copy(importProgress = done to total) }
            }
            val notice = result.notice
            _state.update {
                // Zero images is reported only as an error. One image goes to imported, and two or
                // more go to batch. A notice from the import is shown as an error even when images
                // were imported.
                when (result.images.size) {
                    0 -> it.copy(
                        importing = false,
                        importProgress = null,
                        error = notice ?: "가져온 이미지가 없어요.",
                    )
                    1 -> it.copy(
                        importing = false,
                        importProgress = null,
                        imported = ImportedScan(result.images.first().originalPath, anchorId),
                        error = notice,
                    )
                    else -> it.copy(
                        importing = false,
                        importProgress = null,
                        batch = ImportedBatch(result.originalPaths, result.images.map { image -> image.label }),
                        error = notice,
                    )
                }
            }
        }
    }

    /**
     * 스캐너 실패 알림 — 메시지가 비어 있으면 기본 문구를 쓴다. `importing`은 건드리지 않는다.
     */
    fun onScannerError(message: String) {
        // Only error is set here. Import flags and results stay as they are.
        _state.update {
            it.copy(error = message.ifBlank { "스캐너를 열지 못했어요. 잠시 후 다시 시도해 주세요." })
        }
    }

    /**
     * Clearing the one-shot result stops it from being handled again on the next collection.
     */
    fun consumeImported() {
        _state.update { it.copy(imported = null) }
    }

    /** 다중 가져오기 결과 소비. */
    fun consumeBatch() {
        _state.update { it.copy(batch = null) }
    }

    /** 에러 시트 소비. */
    fun consumeError() {
        _state.update { it.copy(error = null) }
    }

    private companion object {
        const val PREFS = "feature_contract"
        const val KEY_SKIP_INTRO = "skip_scan_tips"
        const val KEY_ANCHOR = "contract.scan.anchor"
    }
}
