/*
 * Loads the AI scan and assistant quality settings once when the view model is created, and lets
 * the caller change one or both with an optimistic update. A change shows the new value in state
 * at once and sends a PUT. The server's reply then replaces the value; on failure the earlier
 * value comes back and messages emits the error text.
 */
package com.velnerio.feature.account.admin

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.velnerio.core.server.ServerClient
import com.velnerio.core.server.ServerResult
import com.velnerio.core.server.serverClientJson
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

/** AI 质量设置 — 扫描 / 助手两项。 */
internal class AiQualityViewModel(private val server: ServerClient) : ViewModel() {
    private val _state = MutableStateFlow(QualityState())
    val state: StateFlow<QualityState> = _state.asStateFlow()

    /**
     * Buffered so trySend can queue error text while nothing collects; receiveAsFlow hands each
     * message to only one collector.
     */
    private val _messages = Channel<String>(Channel.BUFFERED)
    val messages: Flow<String> = _messages.receiveAsFlow()

    init {
        // On error only failed is set; quality keeps its default value.
        viewModelScope.launch {
            when (val r = server.request(
                "GET", "/admin/ai", emptyMap(),
                decode = { serverClientJson.decodeFromString<QualityEnvelope>(it) },
            )) {
                is ServerResult.Ok -> _state.update { it.copy(loading = false, quality = r.value.quality) }
                is ServerResult.Err -> _state.update { it.copy(loading = false, failed = true) }
            }
        }
    }

    /** 改一项。乐观更新，失败回滚。 */
    fun set(scan: String? = null, assistant: String? = null) {
        // Drops calls while a save is running, so previous below is always a server-confirmed
        // value, not an earlier optimistic one.
        if (_state.value.saving) return
        val previous = _state.value.quality
        // A null argument keeps the current field, so set(scan = x) changes only scan.
        val optimistic = previous.copy(
            scan = scan ?: previous.scan,
            assistant = assistant ?: previous.assistant,
        )
        _state.update { it.copy(quality = optimistic, saving = true) }
        viewModelScope.launch {
            when (
                val r = server.request(
                    "PUT", "/admin/ai/quality",
                    body = serverClientJson.encodeToString(QualityPatch(scan, assistant)),
                    decode = { serverClientJson.decodeFromString<QualityEnvelope>(it).quality },
                )
            ) {
                is ServerResult.Ok -> _state.update { it.copy(quality = r.value, saving = false) }
                is ServerResult.Err -> {
                    _state.update { it.copy(quality = previous, saving = false) }
                    _messages.trySend(r.error.message)
                }
            }
        }
    }
}
