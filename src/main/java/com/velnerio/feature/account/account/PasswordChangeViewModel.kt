package com.velnerio.feature.account.account

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.velnerio.core.server.AuthRepository
import com.velnerio.core.server.ServerError
import com.velnerio.core.server.ServerResult
import com.velnerio.feature.account.auth.AuthRules
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class PasswordChangeViewModel(
    private val auth: AuthRepository,
    /** 강제 변경 경로로 들어왔는지. 강제 변경이고 기억된 비밀번호가 있으면 현재 비밀번호를 묻지 않는다. */
    private val forced: Boolean,
) : ViewModel() {
    /**
     * Skipped only when forced and a remembered password exists; forced without one still asks.
     */
    private val _state = MutableStateFlow(
        PasswordChangeUiState(needCurrent = !forced || !auth.hasRememberedPassword),
    )
    val state: StateFlow<PasswordChangeUiState> = _state.asStateFlow()

    /** 비밀번호 규칙 평가에 쓰는 로그인 아이디. */
    private val loginId get() = auth.session.currentUser?.loginId.orEmpty()

    /** 지금 입력된 비밀번호의 규칙 목록. 아이디는 [loginId] 로. */
    fun rules(): List<AuthRules.PasswordRule> =
        AuthRules.visibleRules(_state.value.password, loginId)

    /** 제출 가능 = 비번 규칙 충족 + confirm 일치(+입력칸이 보이면 현재 비번 필수). */
    fun ready(s: PasswordChangeUiState = _state.value): Boolean =
        (!s.needCurrent || s.current.isNotEmpty()) &&
            AuthRules.isPasswordOk(s.password, loginId) &&
            s.password == s.confirm

    /**
     * Edits clear the message; current is cut to 64 characters, new and confirm to 65.
     */
    fun onCurrentChange(value: String) = _state.update { it.copy(current = value.take(AuthRules.PASSWORD_MAX), message = null) }
    fun onPasswordChange(value: String) = _state.update { it.copy(password = value.take(65), message = null) }
    fun onConfirmChange(value: String) = _state.update { it.copy(confirm = value.take(65), message = null) }

    fun submit() {
        val s = _state.value
        // Ignores submits while a request is pending.
        if (s.busy) return
        // 모두 충족 전에는 안내 한 줄만 남기고 제출을 막는다.
        val formError = when {
            // Only the first failing check's message is shown.
            s.needCurrent && s.current.isEmpty() -> "지금 비밀번호를 넣어 주세요."
            !AuthRules.isPasswordOk(s.password, loginId) -> "비밀번호 규칙을 확인해 주세요."
            s.password != s.confirm -> "새 비밀번호가 서로 달라요."
            else -> null
        }
        if (formError != null) {
            _state.update { it.copy(message = formError) }
            return
        }
        // Busy is set before launching, so a second tap returns early.
        _state.update { it.copy(busy = true, message = null) }
        viewModelScope.launch {
            // Sends snapshot s, so edits made after submit are not sent; null when the field is
            // hidden.
            val current = if (s.needCurrent) s.current else null
            when (val result = auth.changePassword(current, s.password)) {
                is ServerResult.Ok ->
                    // 평문을 여기서 지운다 — VM 상태에 두지 않고 보낸 직후 버린다.
                    _state.update { it.copy(busy = false, done = true, current = "", password = "", confirm = "") }
                is ServerResult.Err -> failed(result.error)
            }
        }
    }

    private fun failed(error: ServerError) {
        _state.update {
            // These two reasons reshow the field and clear current; others keep input and map the
            // message.
            when (error.reason) {
                // 재인증이 필요하다 — 현재 비밀번호 입력칸을 다시 보여 준다.
                "password_wrong", "password_required" ->
                    it.copy(busy = false, needCurrent = true, current = "", message = error.message)
                else -> it.copy(busy = false, message = AuthRules.messageOf(error))
            }
        }
    }
}
