/*
 * Keeps the server AI screen's state in one StateFlow and sends one-off result texts through a
 * buffered channel. Construction starts load, which fetches the caller's own AI status and, for
 * administrators, also fetches the settings and this month's usage in parallel. Saving, testing
 * and deleting the key, and saving role limits, each call the admin repository in viewModelScope,
 * copy the result into the state and queue a message. Busy flags stop a key save, a key test or a
 * limit save from starting twice.
 */
package com.velnerio.feature.account.ai

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.velnerio.core.ai.AiAccountState
import com.velnerio.core.ai.AiService
import com.velnerio.core.ai.AnalysisQuality
import com.velnerio.core.server.AdminRepository
import com.velnerio.core.server.AuthRepository
import com.velnerio.core.server.ServerResult
import com.velnerio.core.server.model.AdminAiSettings
import com.velnerio.core.server.model.AiKeyInfo
import com.velnerio.core.server.model.AiKeyTestText
import com.velnerio.core.server.model.AiLimit
import com.velnerio.core.server.model.AiLimits
import com.velnerio.feature.account.common.AccountText

import kotlinx.coroutines.async
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

/** 한도 최댓값(원). */
const val MAX_LIMIT_KRW: Long = 100_000_000

/**
 * 서버 AI 화면의 상태와 동작을 쥔다.
 */
class ServerAiViewModel(
    private val auth: AuthRepository,
    private val admin: AdminRepository,
    private val ai: AiService,
    isAdmin: Boolean,
    private val now: () -> Long = System::currentTimeMillis,
) : ViewModel() {

    /**
     * Every change goes through update with copy, so readers of state only ever see whole
     * snapshots.
     */
    private val _state = MutableStateFlow(ServerAiUiState(isAdmin = isAdmin))
    val state: StateFlow<ServerAiUiState> = _state.asStateFlow()
    /** 일회성 알림 — 저장·테스트 결과를 알린다. */
    private val _messages = Channel<String>(Channel.BUFFERED)
    /**
     * Because this is Channel.BUFFERED read through receiveAsFlow, each message reaches exactly
     * one collector. Messages sent while nobody is collecting wait in the buffer.
     */
    val messages: Flow<String> = _messages.receiveAsFlow()

    /**
     * Loading starts as soon as the view model exists. The state's loading flag defaults to true
     * for this first fetch.
     */
    init {
        load()
    }

    /** AI 서비스의 계정 상태. */
    val aiState: StateFlow<AiAccountState>
        get() = ai.state

    fun load() {
        viewModelScope.launch {
            // The caller's own status request starts before the role branch, so for administrators
            // it runs alongside the admin calls.
            val meCall = async { auth.myAi() }
            // Non-admins only see their own status. On success, mine is replaced and error becomes
            // null. On failure, the old mine stays and the error message is set.
            if (!_state.value.isAdmin) {
                val mine = meCall.await()
                _state.update {
                    it.copy(
                        loading = false,
                        mine = (mine as? ServerResult.Ok)?.value ?: it.mine,
                        error = (mine as? ServerResult.Err)?.error?.message,
                    )
                }
                return@launch
            }
            // 관리자는 설정·사용량·본인 상태를 한꺼번에 부른다.
            val (from, to) = AccountText.monthRange(now())
            val settingsCall = async { admin.aiSettings() }
            val usageCall = async { admin.aiUsage(from, to) }
            // All three requests are already running. Awaiting them in this order only decides
            // when the single state update happens.
            val settingsResult = settingsCall.await()
            val usageResult = usageCall.await()
            val meResult = meCall.await()
            // Each field keeps its previous value if its call failed, and keyTest is taken from
            // the loaded settings. The settings error takes priority over the usage error. If both
            // succeed, error becomes null.
            _state.update {
                it.copy(
                    loading = false,
                    settings = (settingsResult as? ServerResult.Ok)?.value ?: it.settings,
                    keyTest = (settingsResult as? ServerResult.Ok)?.value?.keyTest ?: it.keyTest,
                    usage = (usageResult as? ServerResult.Ok)?.value ?: it.usage,
                    mine = (meResult as? ServerResult.Ok)?.value ?: it.mine,
                    // 본인 상태 조회가 실패해도 메시지는 띄우지 않는다.
                    error = (settingsResult as? ServerResult.Err)?.error?.message
                        ?: (usageResult as? ServerResult.Err)?.error?.message,
                )
            }
        }
    }

    /**
     * Opening or closing the sheet also clears any key error left from an earlier attempt.
     */
    fun openKeySheet() = _state.update { it.copy(keySheetOpen = true, keyError = null) }

    fun closeKeySheet() = _state.update { it.copy(keySheetOpen = false, keyError = null) }

    /**
     * 새 키를 서버에 저장한다.
     */
    fun saveKey(key: String) {
        // Input that is blank after trimming, such as three spaces, fails here with an inline
        // error before the busy check or any network call. Otherwise the trimmed text is what gets
        // sent.
        val trimmed = key.trim()
        if (trimmed.isEmpty()) {
            _state.update { it.copy(keyError = "키를 넣어 주세요.") }
            return
        }
        // A second tap is ignored while a save is running. The flag is set synchronously, before
        // launch, so the guard takes effect at once.
        if (_state.value.savingKey) return
        _state.update { it.copy(savingKey = true, keyError = null) }
        viewModelScope.launch {
            when (val result = admin.setAiKey(trimmed)) {
                is ServerResult.Ok -> {
                    val saved = result.value
                    _state.update {
                        // If settings never loaded, default settings are built so the new key info
                        // still reaches the state.
                        val settings = (it.settings ?: AdminAiSettings()).copy(key = saved.key)
                        it.copy(
                            settings = settings,
                            keySheetOpen = false,
                            savingKey = false,
                            keyTest = saved.test ?: it.keyTest,
                        )
                    }
                    // The message is queued after the state update, so the state already shows the
                    // sheet as closed when the message is sent.
                    _messages.send(AiKeyTestText.afterSave(saved))
                }

                is ServerResult.Err -> _state.update { it.copy(savingKey = false, keyError = result.error.message) }
            }
        }
    }

    /** 저장된 키가 유효한지 서버에서 확인한다. */
    fun testKey() {
        // This uses the same in-flight guard as saveKey. On failure, keyTest keeps its previous
        // result and only the error text is sent.
        if (_state.value.testingKey) return
        _state.update { it.copy(testingKey = true) }
        viewModelScope.launch {
            when (val result = admin.testAiKey()) {
                is ServerResult.Ok -> {
                    _state.update { it.copy(testingKey = false, keyTest = result.value) }
                    _messages.send(AiKeyTestText.result(result.value))
                }

                is ServerResult.Err -> {
                    _state.update { it.copy(testingKey = false) }
                    _messages.send(result.error.message)
                }
            }
        }
    }

    fun deleteKey() {
        viewModelScope.launch {
            when (val result = admin.deleteAiKey()) {
                is ServerResult.Ok -> {
                    // A successful delete marks the key as absent with AiKeyInfo(false) and drops
                    // the old test result. If no settings were loaded, default settings are built
                    // first.
                    _state.update { s ->
                        s.copy(
                            settings = (s.settings ?: AdminAiSettings()).copy(key = AiKeyInfo(false)),
                            keyTest = null,
                        )
                    }
                    _messages.send("키를 지웠어요. 새 키를 넣기 전까지 AI를 쓸 수 없어요.")
                }

                is ServerResult.Err -> _messages.send(result.error.message)
            }
        }
    }

    /**
     * 역할 한도 한 칸을 저장한다. 응답에 기존 역할이 모두 있으면 응답으로 통째로 갈아끼우고, 아니면 기존 역할에 응답의 역할을
     * 덧붙인다.
     */
    fun saveRoleLimit(role: String, field: LimitField, value: Long?) {
        // Does nothing until settings have loaded, or while another limit save is still running.
        val settings = _state.value.settings ?: return
        if (_state.value.savingLimits) return
        // A role that is missing from the map starts from an empty AiLimit.
        val current = settings.limits.roles[role] ?: AiLimit()
        // Null becomes 0, and values are clamped to 0..MAX_LIMIT_KRW. For example, -5 becomes 0
        // and 150_000_000 becomes 100_000_000.
        val next = (value ?: 0L).coerceIn(0L, MAX_LIMIT_KRW)
        // Only the chosen field changes, and the other keeps its current value, with null read as
        // 0. For example, setting DAILY to 3000 on a role whose monthly limit is null sends
        // AiLimit(3000, 0).
        val updated = when (field) {
            LimitField.DAILY -> AiLimit(next, current.monthlyKrw ?: 0L)
            LimitField.MONTHLY -> AiLimit(current.dailyKrw ?: 0L, next)
        }
        // Only this one role is sent, and the second map is left empty.
        val payload = AiLimits(mapOf(role to updated), emptyMap())
        _state.update { it.copy(savingLimits = true) }
        viewModelScope.launch {
            when (val result = admin.setAiLimits(payload)) {
                is ServerResult.Ok -> {
                    _state.update {
                        val current = it.settings?.limits
                        val incoming = result.value
                        val limits =
                            if (current == null || incoming.roles.keys.containsAll(current.roles.keys)) {
                                incoming
                            } else {
                                current.copy(roles = current.roles + incoming.roles)
                            }
                        // If settings are null at this point, they stay null and only the busy
                        // flag is cleared.
                        it.copy(settings = it.settings?.copy(limits = limits), savingLimits = false)
                    }
                    _messages.send("한도를 바꿨어요.")
                }

                is ServerResult.Err -> {
                    _state.update { it.copy(savingLimits = false) }
                    _messages.send(result.error.message)
                }
            }
        }
    }

    /** 분석 품질을 바꾼다. */
    fun setQuality(quality: AnalysisQuality) {
        // Hands the quality to the AI service inside viewModelScope. No busy flag, state change or
        // message follows here.
        viewModelScope.launch { ai.setQuality(quality) }
    }
}
