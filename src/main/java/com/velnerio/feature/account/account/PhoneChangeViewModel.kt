/*
 * Holds the phone-change form in a state flow. Each edit is cleaned or capped and clears any shown
 * message. submit checks the phone format, that the number differs from the signed-in user's, and
 * that a password is present before calling changePhone. busy blocks repeat submits until the call
 * returns, and success sets done and clears the password.
 */
package com.velnerio.feature.account.account

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.velnerio.core.server.AuthRepository
import com.velnerio.core.server.ServerResult
import com.velnerio.feature.account.auth.AuthRules
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * 휴대폰 번호 변경 화면 상태.
 */
class PhoneChangeViewModel(
    private val auth: AuthRepository,
) : ViewModel() {

    private val _state = MutableStateFlow(PhoneChangeUiState())
    val state: StateFlow<PhoneChangeUiState> = _state.asStateFlow()

    fun onPhoneChange(value: String) {
        _state.update { it.copy(phone = AuthRules.cleanPhone(value), message = null) }
    }

    fun onPasswordChange(value: String) {
        _state.update { it.copy(password = value.take(AuthRules.PASSWORD_MAX), message = null) }
    }

    fun ready(s: PhoneChangeUiState = _state.value): Boolean =
        AuthRules.isValidPhone(s.phone) && s.password.isNotEmpty()

    /** 입력을 검증한 뒤 changePhone을 호출한다. */
    fun submit() {
        val s = _state.value
        // busy is set before the launch, so a second tap during the call returns here.
        if (s.busy) return
        val problem = when {
            !AuthRules.isValidPhone(s.phone) -> "휴대폰 번호를 확인해 주세요."
            // With no current user the right side is null, so this check never matches.
            s.phone == auth.session.currentUser?.phone -> "지금 쓰는 번호예요."
            s.password.isEmpty() -> "지금 비밀번호를 넣어 주세요."
            else -> null
        }
        if (problem != null) {
            _state.update { it.copy(message = problem) }
            return
        }
        _state.update { it.copy(busy = true, message = null) }
        viewModelScope.launch {
            // Uses the snapshot s, so edits made while busy are not sent.
            when (val result = auth.changePhone(s.phone, s.password)) {
                is ServerResult.Ok -> _state.update { it.copy(busy = false, done = true, password = "") }
                is ServerResult.Err -> _state.update {
                    // Only a "password_wrong" reason clears the password; other errors keep it.
                    it.copy(
                        busy = false,
                        message = AuthRules.messageOf(result.error),
                        // 비밀번호 오답 = 입력값 초기화
                        password = if (result.error.reason == "password_wrong") "" else it.password,
                    )
                }
            }
        }
    }
}
