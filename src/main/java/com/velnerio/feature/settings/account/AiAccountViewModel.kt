/*
 * Backs the AI account settings screen by mirroring every emission of `AiService.state` into one
 * `AiAccountUiState` flow, alongside screen-only fields: the expanded login form, per-provider
 * login feedback, busy operations, pending logout confirmation and credit failure. Key text lives
 * only in the in-memory maps. One-off messages go out through a buffered channel. Login, logout
 * and credit checks share a per-provider `busy` map that is filled before the coroutine starts and
 * emptied in `finally`. Every change to `expandedLogin` is written back to `SavedStateHandle`
 * through `persistExpanded`.
 */
package com.velnerio.feature.settings.account

import androidx.compose.runtime.mutableStateMapOf
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.velnerio.core.ai.AiAccountState
import com.velnerio.core.ai.AiProvider
import com.velnerio.core.ai.AiResult
import com.velnerio.core.ai.AiService
import com.velnerio.core.ai.AnalysisQuality
import com.velnerio.core.ai.CreditStatus
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * 설정 → AI 계정 화면의 상태를 다룹니다. 계정(=제공자) 상태([AiAccountState])를 [AiService]에서
 * 구독해 화면 상태에 반영하고, 로그인/로그아웃/크레딧 확인/실사용 제공자 선택·품질 선택을 처리합니다.
 *
 * API 키 입력값은 화면 상태(StateFlow)에 담지 않고 [keyInputs] 메모리 버퍼에만 둡니다.
 * 프로세스 종료 후 복원하는 값은 펼쳐진 로그인 입력폼(`expandedLogin`)뿐입니다.
 *
 * 계정 관련 값 변경은 [AiService.state] 관찰로만 화면에 반영됩니다.
 */
class AiAccountViewModel(
    private val ai: AiService,
    private val savedState: SavedStateHandle,
) : ViewModel() {

    /**
     * The account is seeded synchronously from `ai.state.value`, so the first frame already has
     * data. The saved form is restored by matching the stored enum name, and a missing or unknown
     * name gives null.
     */
    private val _state = MutableStateFlow(
        AiAccountUiState(
            account = ai.state.value,
            expandedLogin = savedState.get<String>(KEY_EXPANDED)
                ?.let { name -> AiProvider.entries.firstOrNull { it.name == name } },
        ),
    )
    val state: StateFlow<AiAccountUiState> = _state.asStateFlow()

    /**
     * `send` uses `trySend`, so callers never suspend. Each event reaches only one collector of
     * `events`.
     */
    private val _events = Channel<AccountEvent>(Channel.BUFFERED)
    val events: Flow<AccountEvent> = _events.receiveAsFlow()

    /** 제공자별 API 키 입력값 — 입력창 표시값을 위한 메모리 버퍼입니다. 로그인에 성공하거나
     *  로그아웃하면 해당 제공자의 값을 지웁니다. */
    private val keyInputs = mutableStateMapOf<AiProvider, String>()

    /**
     * 붙여넣기로 입력된 키를 제공자별로 기억합니다. 같은 키로 로그인에 성공하면
     * [AccountEvent.ClearPastedKey]를 보냅니다. 상태로 노출하지 않으며 보존 대상도 아닙니다.
     */
    private val pastedKeys = mutableMapOf<AiProvider, String>()

    init {
        viewModelScope.launch {
            // This also receives the current value already used for seeding, so `onAccountChanged`
            // runs once at startup.
            ai.state.collect { account -> onAccountChanged(account) }
        }
        // 크레딧 정보가 묵었을 때만 백그라운드에서 다시 확인합니다.
        viewModelScope.launch { ai.refreshCreditIfStale() }
    }

    /**
     * A form for provider X is collapsed only when the previous account was loaded and showed X
     * logged out, and the new one shows X logged in. If a restored form's first emission is still
     * unloaded and the next loaded one shows X logged in, the form stays open.
     */
    private fun onAccountChanged(account: AiAccountState) {
        _state.update { current ->
            val expanded = current.expandedLogin?.let { provider ->
                // 방금 로그인한 제공자의 입력폼은 접습니다.
                val justLoggedIn = current.account.loaded &&
                    !current.account.of(provider).loggedIn &&
                    account.of(provider).loggedIn
                if (justLoggedIn) null else provider
            }
            current.copy(account = account, expandedLogin = expanded)
        }
        // Runs after every account emission, even when `expandedLogin` is unchanged.
        persistExpanded()
    }

    /** 제공자의 키 입력값 — 아직 로그인되지 않은 경우에만 의미가 있습니다. */
    fun keyInput(provider: AiProvider): String = keyInputs[provider].orEmpty()

    /** 입력창 값 변경. 해당 제공자에 붙어 있던 로그인 안내 문구는 지웁니다. */
    fun onKeyInputChange(provider: AiProvider, value: String) {
        keyInputs[provider] = value
        // State is only touched when there is feedback to remove for this provider.
        if (_state.value.loginFeedback.containsKey(provider)) {
            _state.update { it.copy(loginFeedback = it.loginFeedback - provider) }
        }
    }

    /**
     * 클립보드에서 붙여넣은 값을 정리해 키 입력값으로 넣고 [pastedKeys]에 기억합니다.
     * 정리 후 빈 값이면 입력값은 그대로 두고 안내 메시지만 보냅니다.
     */
    fun onPasted(provider: AiProvider, text: String?) {
        // A null clipboard is treated as empty text, so it takes the message path.
        val clean = ApiKeyFormat.sanitize(text.orEmpty())
        if (clean.isEmpty()) {
            send(AccountEvent.Message("클립보드에 복사된 키가 없어요. 키를 먼저 복사해 주세요."))
            return
        }
        // The sanitized value is stored so `login` can later compare it with the key it actually
        // submits.
        pastedKeys[provider] = clean
        onKeyInputChange(provider, clean)
    }

    fun expandLogin(provider: AiProvider) {
        _state.update { it.copy(expandedLogin = provider) }
        persistExpanded()
    }

    fun collapseLogin() {
        _state.update { current ->
            current.copy(
                expandedLogin = null,
                // 접히는 입력폼에 달린 안내 문구도 함께 지웁니다.
                loginFeedback = current.expandedLogin?.let { current.loginFeedback - it }
                    ?: current.loginFeedback,
            )
        }
        persistExpanded()
    }

    fun login(provider: AiProvider) {
        // Only one operation per provider runs at a time, and a second tap during login is
        // ignored.
        if (_state.value.busy.containsKey(provider)) return
        // 제출 직전 공백·비가시 글자를 한 번 더 걷어냅니다.
        val key = ApiKeyFormat.sanitize(keyInput(provider))
        if (key.isEmpty()) {
            _state.update {
                it.copy(loginFeedback = it.loginFeedback + (provider to LoginFeedback.EmptyKey))
            }
            return
        }
        // Busy is set before `launch`, so a rapid repeat call already sees it.
        setBusy(provider, ProviderOp.LOGIN)
        _state.update { it.copy(loginFeedback = it.loginFeedback - provider) }
        viewModelScope.launch {
            try {
                when (val result = ai.login(provider, key)) {
                    is AiResult.Ok -> {
                        keyInputs.remove(provider)
                        val pasted = pastedKeys.remove(provider)
                        // If the form for provider Y is open while X logs in, Y stays expanded; if
                        // X's form or none is open, the result is null.
                        _state.update { current ->
                            // 로그인한 제공자의 입력폼만 접고, 다른 제공자의 입력폼은 그대로 둡니다.
                            val collapse = current.expandedLogin == null ||
                                current.expandedLogin == provider
                            current.copy(expandedLogin = if (collapse) null else current.expandedLogin)
                        }
                        persistExpanded()
                        val message = loginMessage(provider, result.value)
                        // 붙여넣은 키 그대로 로그인했으면 화면에 그 키의 정리를 함께 요청합니다.
                        send(
                            if (pasted == key) {
                                AccountEvent.ClearPastedKey(key, message)
                            } else {
                                AccountEvent.Message(message)
                            },
                        )
                    }
                    is AiResult.Err -> _state.update {
                        it.copy(loginFeedback = it.loginFeedback + (provider to LoginFeedback.Failed(result.error)))
                    }
                }
            } finally {
                // Runs on success, error and cancellation alike, so the provider never stays
                // marked busy.
                clearBusy(provider)
            }
        }
    }

    private fun loginMessage(provider: AiProvider, credit: CreditStatus): String = when (credit) {
        CreditStatus.OK -> "${provider.displayName}에 연결했어요."
        CreditStatus.EXHAUSTED -> "${provider.displayName}에 연결했지만 크레딧이 부족해요."
        CreditStatus.UNKNOWN -> "${provider.displayName}에 연결했어요. 크레딧은 잠시 후 다시 확인해 주세요."
    }

    fun requestLogout(provider: AiProvider) {
        _state.update { it.copy(confirmLogout = provider) }
    }

    fun dismissLogout() {
        _state.update { it.copy(confirmLogout = null) }
    }

    fun confirmLogout() {
        // The confirmation is cleared before the busy check, so the dialog closes even when the
        // logout is then dropped.
        val provider = _state.value.confirmLogout ?: return
        _state.update { it.copy(confirmLogout = null) }
        if (_state.value.busy.containsKey(provider)) return
        setBusy(provider, ProviderOp.LOGOUT)
        viewModelScope.launch {
            try {
                // Input buffers are cleared only after `logout` returns. The logged-out account
                // arrives through the `ai.state` collector.
                ai.logout(provider)
                keyInputs.remove(provider)
                pastedKeys.remove(provider)
                send(AccountEvent.Message("${provider.displayName}에서 로그아웃했어요."))
            } finally {
                clearBusy(provider)
            }
        }
    }

    fun checkCredit(provider: AiProvider) {
        if (_state.value.busy.containsKey(provider)) return
        // Credit is only checked for logged-in providers.
        if (_state.value.account.of(provider).loggedIn.not()) return
        setBusy(provider, ProviderOp.CREDIT)
        viewModelScope.launch {
            try {
                when (val result = ai.checkCredit(provider)) {
                    is AiResult.Ok -> send(AccountEvent.Message(creditMessage(provider, result.value)))
                    is AiResult.Err -> _state.update {
                        // A failure stays in state until `dismissCreditFailure` is called, while
                        // success is a one-off message.
                        it.copy(creditFailure = CreditCheckFailure(provider, result.error))
                    }
                }
            } finally {
                clearBusy(provider)
            }
        }
    }

    private fun creditMessage(provider: AiProvider, credit: CreditStatus): String = when (credit) {
        CreditStatus.OK -> "${provider.displayName} 크레딧이 정상이에요."
        CreditStatus.EXHAUSTED -> "${provider.displayName} 크레딧이 부족해요. 충전한 뒤 다시 확인해 주세요."
        CreditStatus.UNKNOWN -> "크레딧 상태를 확인하지 못했어요. 잠시 후 다시 시도해 주세요."
    }

    fun dismissCreditFailure() {
        _state.update { it.copy(creditFailure = null) }
    }

    /** 로그인된 제공자이고 아직 실사용 제공자가 아닐 때만 바꿉니다. */
    fun setActiveProvider(provider: AiProvider) {
        val account = _state.value.account
        // The guard reads the current snapshot. The new active provider shows up only when
        // `ai.state` emits it.
        if (account.of(provider).loggedIn.not() || account.activeProvider == provider) return
        viewModelScope.launch { ai.setActiveProvider(provider) }
    }

    fun setQuality(quality: AnalysisQuality) {
        if (_state.value.account.quality == quality) return
        // Same pattern: no local update, the change comes back through `ai.state`.
        viewModelScope.launch { ai.setQuality(quality) }
    }

    private fun setBusy(provider: AiProvider, op: ProviderOp) {
        _state.update { it.copy(busy = it.busy + (provider to op)) }
    }

    private fun clearBusy(provider: AiProvider) {
        _state.update { it.copy(busy = it.busy - provider) }
    }

    private fun persistExpanded() {
        // Stores the enum name, or null when no form is open, matching the lookup used when the
        // state is first built.
        savedState[KEY_EXPANDED] = _state.value.expandedLogin?.name
    }

    private fun send(event: AccountEvent) {
        _events.trySend(event)
    }

    override fun onCleared() {
        // Clears the key buffers when the ViewModel is destroyed.
        keyInputs.clear()
        pastedKeys.clear()
    }

    private companion object {
        const val KEY_EXPANDED = "ai_account_expanded_login"
    }
}
