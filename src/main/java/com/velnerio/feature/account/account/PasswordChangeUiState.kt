package com.velnerio.feature.account.account

/** 비밀번호 변경 화면 상태. 제출은 [com.velnerio.core.server.AuthRepository.changePassword] 로 간다. */
data class PasswordChangeUiState(
    /** 현재 비밀번호 입력칸이 보이는지. 강제 변경이면서 기억된 비밀번호가 있으면 숨기고,
     *  서버가 비밀번호 재인증을 요구하면 다시 보인다. */
    val needCurrent: Boolean = true,
    val current: String = "",
    val password: String = "",
    val confirm: String = "",
    val busy: Boolean = false,
    /** 폼 단계 검증/서버 오류 메시지. */
    val message: String? = null,
    val done: Boolean = false,
) {
    /**
     * toString names only busy and done, so logging this state never prints any typed password.
     */
    override fun toString(): String =
        "PasswordChangeUiState(busy=$busy, done=$done)"
}
