package com.velnerio.core.ui.media

import android.net.Uri
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * 미디어 1개 첨부 상태 머신. 선택 **이후** 준비 작업은 [scope] 에서 돌아 UI 를 막지 않는다.
 * 이미지와 동영상이 같은 진행·준비완료·실패 상태를 공유한다.
 */
class MediaAttacher(
    private val prepare: suspend (uri: Uri, isVideo: Boolean, onProgress: (Float) -> Unit) -> PrepareResult,
    private val scope: CoroutineScope,
    private val discard: (PreparedMedia) -> Unit = {},
) {
    /** 기기 파일 실구현. */
    constructor(preparer: AndroidMediaPreparer, scope: CoroutineScope) : this(
        { uri, isVideo, onProgress -> preparer.prepare(uri, isVideo, onProgress) },
        scope,
        preparer::delete,
    )

    private var job: Job? = null
    private val _state = MutableStateFlow<AttachState>(AttachState.Idle)
    val state: StateFlow<AttachState> = _state.asStateFlow()

    fun start(uri: Uri, isVideo: Boolean) {
        if (job?.isActive == true) return // 연타로 동시 변환 방지
        // Set before launching so observers see Preparing at once, even before the coroutine first
        // runs.
        _state.value = AttachState.Preparing(isVideo, 0f)
        job = scope.launch {
            // Progress from prepare is clamped to 0..1 before being published.
            _state.value = when (val r = prepare(uri, isVideo) { p -> _state.value = AttachState.Preparing(isVideo, p.coerceIn(0f, 1f)) }) {
                is PrepareResult.Ok -> AttachState.Ready(r.media)
                PrepareResult.TooLong -> AttachState.Failed("60초까지만 올릴 수 있어요")
                PrepareResult.TooLarge -> AttachState.Failed("파일이 너무 커요. 더 짧은 영상을 골라 주세요")
                PrepareResult.Failed -> AttachState.Failed("사진을 준비하지 못했어요. 다시 골라 주세요")
            }
        }
    }

    fun cancel() {
        job?.cancel()
        job = null
        // 준비 완료본이 남아 있으면 지워 고아 파일 방지(job 이 이미 Ready 를 박은 뒤 cancel 된 경우).
        val ready = _state.value as? AttachState.Ready
        // runCatching keeps a failing delete from skipping the reset to Idle.
        if (ready != null) runCatching { discard(ready.media) }
        _state.value = AttachState.Idle
    }

    /** 결과(실패 등)를 소비해 초기 상태로. 준비 중에는 아무것도 하지 않는다. */
    fun consume() {
        // Leaving Preparing untouched keeps the running job's result from being lost; Ready is
        // reset without calling discard.
        if (_state.value !is AttachState.Preparing) _state.value = AttachState.Idle
    }
}
